/*
 * Turns a buffer of signed audio samples into bytes in two passes. parseData measures how long the
 * signal stays on one side of zero and writes one or two raw bits per run into a BitSet.
 * decodeRawBits then splits those raw bits into 10-bit records and reads each pair of bits inside
 * a record as one data bit. The only state is the ConfigParameter given at construction, which
 * supplies the thresholds, run-length limits and wave direction for every parse. decodeRawBits and
 * getRealDataBit are static and use no instance state.
 */
package com.zallatia.unimag.autoconfig;

import com.zallatia.unimag.util.DataUtil;
import com.zallatia.unimag.util.Log;

import java.util.BitSet;

/**
 * This class handles the logic of parsing audio data.
 */
public class DataDecoder {

    private static final String LOG_TAG = "AutoConfig";

    private ConfigParameter configParameter = null;

    /**
     * Constructor.
     * 
     * @param configParameter
     *            the parameter settings
     * @throws InvalidParameterException
     *             wrong parameter settings
     */
    public DataDecoder(ConfigParameter configParameter)
            throws InvalidParameterException {

        // Rejecting null here is what lets parseData read configParameter on every call without a
        // null check.
        if (configParameter == null) {
            throw new InvalidParameterException(
                    "Config Parameter can not be null.");
        }

        this.configParameter = configParameter;
    }

    /**
     * Parse the audio data and return revealed bytes.
     * 
     * @param dataBuffer
     *            the buffer that holds the audio data.
     * @param dataStartPosition
     *            the index in the buffer where parsing starts
     * @return the revealed bytes
     * @throws InvalidDataException
     *             wrong audio data
     * @throws ConfigMinorAdjustmentException
     *             parameter setting needs some adjustment
     */
    public byte[] parseData(short[] dataBuffer, int dataStartPosition)
            throws InvalidDataException, ConfigMinorAdjustmentException {
        // An empty buffer gives null before the config is read. A negative dataStartPosition
        // throws ArrayIndexOutOfBoundsException at the first read. A start at or past the end
        // leaves zero raw bits, so decodeRawBits also returns null.
        if (dataBuffer == null || dataBuffer.length == 0) {
            return null;
        }
        int lowThreshold = configParameter.getDataLowThreshold();
        int highThreshold = configParameter.getDataHighThreshold();
        // Each run of same-sign samples is sized against these limits. With minSample 4 and
        // maxSample 8, a run of 6 gives one raw bit and a run of 12 gives two. A run of 3 gives
        // none, and a run of more than 160 (maxSample * 20) ends parsing.
        int minSample = configParameter.getMinSampleCount();
        int maxSample = configParameter.getMaxSampleCount();
        int idealSampleCount = Math.round((minSample + maxSample) / 2);
        if (configParameter.getBaudRate() != 0
                && configParameter.getInputFrequency() != 0) {
            idealSampleCount = configParameter.getInputFrequency()
                    / configParameter.getBaudRate();
        }
        BitSet bitArray = new BitSet();
        int rawCounter = 0;
        short startValue = 0;
        int rawSampleCount = 0;
        int badDataCounter = 0;
        int directionChange = 0;
        // Negative runs are written as false and positive runs as true, unless the input frequency
        // is exactly 1, in which case the two values are swapped.
        boolean mNegativeBoolValue = false;
        boolean mPositiveBoolValue = true;
        if (configParameter.getInputFrequency() == 1) {
            mNegativeBoolValue = true;
            mPositiveBoolValue = false;
        }

        // Used only in the log lines; the index actually written in bitArray is rawCounter.
        int frameBitCount = 0;
        for (int i = dataStartPosition; i < dataBuffer.length; i++) {

            short sample = dataBuffer[i];
            Log.v(LOG_TAG, "  [" + i + "]  " + sample);

            // Samples strictly between the two thresholds count as dead band: they neither extend
            // nor close the current run, so a run can span a short gap. A sample equal to either
            // threshold counts as signal.
            if (sample > lowThreshold && sample < highThreshold) {
                badDataCounter++;
                // Only consecutive dead-band samples count here, because any signal sample resets
                // badDataCounter. Reaching maxSample * 20 of them writes the pending run with the
                // same one-or-two-bit rule used below and stops the scan.
                if (badDataCounter >= (maxSample * 20)) {
                    // force stop reading bad
                    // raw data
                    if (rawSampleCount >= minSample
                            && rawSampleCount <= maxSample) {
                        if (startValue < 0) {
                            bitArray.set(rawCounter++, mNegativeBoolValue);
                        } else {
                            bitArray.set(rawCounter++, mPositiveBoolValue);
                        }
                        frameBitCount++;
                        Log.v(LOG_TAG, "(" + frameBitCount + ") (" + 1 + ") ("
                                + rawSampleCount
                                + ") ----------------------------------------------------------------");
                    } else if (rawSampleCount > maxSample
                            && rawSampleCount <= (maxSample * 20)) {
                        // add two bit raw
                        // data
                        if (startValue < 0) {
                            bitArray.set(rawCounter++, mNegativeBoolValue);
                            bitArray.set(rawCounter++, mNegativeBoolValue);
                        } else {
                            bitArray.set(rawCounter++, mPositiveBoolValue);
                            bitArray.set(rawCounter++, mPositiveBoolValue);
                        }
                        frameBitCount += 2;
                        Log.v(LOG_TAG, "(" + frameBitCount + ") (" + 2 + ") ("
                                + rawSampleCount
                                + ") ----------------------------------------------------------------");
                    }
                    // discard other raw data
                    Log.w(LOG_TAG,
                            "Had " + badDataCounter
                                    + " bad raw data in a row. Expect less than "
                                    + (maxSample * 20));
                    Log.v(LOG_TAG, "Data Low Threshold [" + lowThreshold + "]");
                    Log.v(LOG_TAG, "Data High Threshold [" + highThreshold
                            + "]");
                    // Logs every sample of the dead-band streak; the index i - badDataCounter + j
                    // + 1 runs from the first bad sample (j = 0) up to the current index i.
                    for (int j = 0; j < badDataCounter; j++) {
                        Log.v(LOG_TAG,
                                "  Bad data "
                                        + j
                                        + " ("
                                        + i
                                        + " : "
                                        + (i - badDataCounter + j + 1)
                                        + ") is  ["
                                        + dataBuffer[i - badDataCounter + j + 1]
                                        + "]");
                    }
                    break;
                }
            } else {
                badDataCounter = 0;
                // The first signal sample of a parse opens a run and fixes its sign in startValue.
                if (rawSampleCount == 0) {
                    startValue = sample;
                    rawSampleCount++;
                } else {
                    // |a + b| equals |a| + |b| exactly when the two values are not of opposite
                    // sign, so this tests whether the sample stays on startValue's side. For -300
                    // and -500 both sides are 800; for -300 and 500 they are 200 and 800. Adding
                    // two shorts as ints cannot overflow.
                    int add1 = Math.abs(startValue + sample);
                    int add2 = Math.abs(startValue) + Math.abs(sample);
                    if (add1 == add2) {
                        // if still at the same
                        // direction
                        rawSampleCount++;
                    } else {
                        // reach the end of this
                        // streak; the sample count decides
                        // how many raw bits it holds
                        int realBitCount = 0;
                        // A sign change closes the run. The closing sample is not part of that
                        // run; it becomes the first sample of the next run at the bottom of this
                        // branch.
                        if (rawSampleCount >= minSample
                                && rawSampleCount <= maxSample) {
                            // one valid raw bit
                            realBitCount = 1;
                            frameBitCount++;
                            Log.v(LOG_TAG, "(" + frameBitCount + ") ("
                                    + realBitCount + ") (" + rawSampleCount
                                    + ") ----------------------------------------------------------------");
                            // this
                            // is a
                            // valid
                            // raw
                            // bit,
                            // direction change counter reset to 0
                            directionChange = 0;
                        } else if (rawSampleCount > maxSample
                                && rawSampleCount <= (maxSample * 20)) {
                            // two valid raw bits
                            realBitCount = 2;
                            frameBitCount += 2;
                            Log.v(LOG_TAG, "(" + frameBitCount + ") ("
                                    + realBitCount + ") (" + rawSampleCount
                                    + ") ----------------------------------------------------------------");
                            // this
                            // is a
                            // valid
                            // raw
                            // bits,
                            // direction
                            // change
                            // counter
                            // reset
                            // to 0
                            directionChange = 0;
                        } else if (rawSampleCount < minSample) {
                            // A too-short run adds no bits. This counter resets only after a valid
                            // run, so 11 short runs with no valid run between them end the scan.
                            directionChange++;
                            if (directionChange > 10) {
                                // stop reading
                                // raw data, since
                                // there is more
                                // than 10
                                // direction
                                // changes
                                Log.w(LOG_TAG,
                                        "Raw data change the directions too frequently.");
                                break;
                            }
                        } else if (rawSampleCount > (maxSample * 20)) {
                            // stop reading raw
                            // data, since there
                            // are too many
                            // samples in same
                            // direction
                            if (startValue < 0) {
                                // A run longer than maxSample * 20 still adds two bits of its sign
                                // before the scan stops, but frameBitCount does not count them.
                                bitArray.set(rawCounter++, mNegativeBoolValue);
                                bitArray.set(rawCounter++, mNegativeBoolValue);
                            } else {
                                bitArray.set(rawCounter++, mPositiveBoolValue);
                                bitArray.set(rawCounter++, mPositiveBoolValue);
                            }
                            Log.w(LOG_TAG,
                                    "Raw data stay in the direction too long.");
                            break;
                        }

                        // realBitCount stays 0 for a short run, so this loop writes nothing in
                        // that case.
                        for (int j = 0; j < realBitCount; j++) {
                            if (startValue < 0) {
                                bitArray.set(rawCounter++, mNegativeBoolValue);
                            } else {
                                bitArray.set(rawCounter++, mPositiveBoolValue);
                            }
                        }
                        // Counting restarts at 1 because the sample that broke the run is already
                        // the first sample of the new one.
                        rawSampleCount = 1;
                        startValue = sample;
                    }
                }

            }
        }

        // A run still open when the loop reaches the end of the buffer is dropped without adding
        // bits. When the wave direction is 0, every raw bit written so far is inverted, which
        // reverses the sign-to-bit mapping above.
        if (configParameter.getInputWaveDirection() == 0) {
            bitArray.flip(0, rawCounter);
        }
        Log.d(LOG_TAG, "Raw data:\n" + bitArray.toString());

        Log.d(LOG_TAG, "Raw bit data:\n"
                + DataUtil.printRawBits(bitArray, 10, 4));

        // rawCounter is passed rather than relying on bitArray.length(), because a BitSet's length
        // ignores trailing false bits.
        return decodeRawBits(bitArray, rawCounter);
    }

    /**
     * Decode raw bits into revealed bytes. Each record holds 10 raw bits,
     * framed by padding bits at index 0 and 9.
     * 
     * @param bitArray
     *            the raw bits
     * @param rawCounter
     *            the number of raw bits
     * @return the revealed bytes, or null if there are no raw bits
     */
    public static byte[] decodeRawBits(BitSet bitArray, int rawCounter)
            throws ConfigMinorAdjustmentException {
        // BitSet.length() is one past the highest set bit, so a raw stream whose bits are all
        // false also returns null, even when rawCounter is positive.
        if (bitArray == null || bitArray.length() <= 0 || rawCounter <= 0) {
            return null;
        }

        // Rounds up, so 25 raw bits give 3. It only sizes the output BitSet; the loop below reads
        // whole records only.
        int recordSize = rawCounter / 10;
        if ((rawCounter % 10) != 0) {
            recordSize++;
        }

        BitSet bits = new BitSet(recordSize * 10);
        int bitsCounter = 0;

        // Stepping by 10 while i <= rawCounter - 10 skips any trailing partial record. With 25 raw
        // bits, records start at 0 and 10 and the last 5 bits are ignored.
        for (int i = 0; i <= rawCounter - 10; i += 10) {

            // Within a record the pairs (8,7), (6,5), (4,3) and (2,1) are read in that order. Each
            // record therefore yields four data bits, the first from raw bits 8 and 7.
            BitSet recordBits = bitArray.get(i, i + 10);
            // A record must start with a false bit and end with a true bit. The first record that
            // does not stops decoding, and the data bits from earlier records are still returned.
            if (recordBits.get(0) || !recordBits.get(9)) {
                Log.w(LOG_TAG, "The padding bit is incorrect.");
                break;
            } else {
                // record is valid, save data
                for (int j = 8; j > 0; j -= 2) {
                    // analyze every 2 bits
                    Boolean aBoolean = getRealDataBit(recordBits.get(j),
                            recordBits.get(j - 1));
                    // An equal pair, 00 or 11, aborts the whole decode with an exception rather
                    // than returning the bytes decoded so far.
                    if (aBoolean == null) {
                        // if both are
                        // same value, this
                        // frame is
                        // invalid
                        Log.w(LOG_TAG,
                                "Card data format invalid. Should be 01 or 10.");
                        throw new ConfigMinorAdjustmentException(
                                "Card data format invalid. Should be 01 or 10.");
                    }

                    if (aBoolean) {
                        bits.set(bitsCounter);
                    }
                    // save the new bit
                    bitsCounter++;
                }
            }
        }

        int realBitCount = bitsCounter;

        // Rounds up to whole bytes: two valid records give 8 bits and one byte, three give 12 bits
        // and two bytes. Positions past bitsCounter stay false in the BitSet.
        int byteCount = realBitCount / 8;
        if ((realBitCount % 8) != 0) {
            byteCount++;
        }

        return DataUtil.convertBitSetToByteArray(bits, byteCount);
    }

    /**
     * Reads two raw bits as one data bit: (false, true) gives false and (true, false) gives true.
     * Equal bits give null, which decodeRawBits treats as a format error.
     */
    public static Boolean getRealDataBit(boolean bit1, boolean bit2) {
        Boolean b = null;
        if (bit1 == false && bit2 == true) {
            b = false;
        } else if (bit1 == true && bit2 == false) {
            b = true;
        }
        return b;
    }

}
