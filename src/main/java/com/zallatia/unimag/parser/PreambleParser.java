package com.zallatia.unimag.parser;

import com.zallatia.unimag.autoconfig.ConfigParameter;
import com.zallatia.unimag.util.Log;

import java.util.BitSet;

/*
 * The Preamble Parse tries to find the index in the sample array, 
 * where the preamble of the magstripe data is appearing.
 * 
 */
public class PreambleParser {

	public final static String LOG_TAG = "PreambleParser";
	public final static int PREAMBLE_DATA_COUNT = 30;
	public final static int DATA_LENGTH = 10;	// bits per character
	public final static double MINIMUM_SAMPLE_RATE = 0.78;	// 78%
	/**
	 * Data samples count as in range when their absolute value is within 40% of the amplitude
	 * base. A base of 10000 gives 6000..14000.
	 */
	public final static double amplitudeVariance = 0.4;
	
	// Patterns used to identify the preamble, for both wave directions
	public static BitSet X_5 = new BitSet(DATA_LENGTH);
	public static BitSet X_5_INVERTED;
	public static BitSet X_6 = new BitSet(DATA_LENGTH);
	public static BitSet X_6_INVERTED;

	ConfigParameter configParameter;
	
	static {
		// Bit 0 is the oldest of ten decoded bits, because windows are taken as get(bitCount -
		// DATA_LENGTH, bitCount).
		X_5.set(2);
		X_5.set(3);
		X_5.set(6);
		X_5.set(7);
		X_5.set(9);
		// The inverted copy matches the same character with reversed polarity. Cloning first keeps
		// X_5 itself unflipped.
		X_5_INVERTED = (BitSet) X_5.clone();
		X_5_INVERTED.flip(0, DATA_LENGTH);

		X_6.set(1);
		X_6.set(4);
		X_6.set(6);
		X_6.set(7);
		X_6.set(9);
		X_6_INVERTED = (BitSet) X_6.clone();
		X_6_INVERTED.flip(0, DATA_LENGTH);
	}
	
	public PreambleParser(ConfigParameter cp) {
		configParameter = cp;
	}
	
	/*
	 * findPreamble looks for a run of 0x5 characters followed by two 0x6 
	 * characters and returns the sample index where the second 0x6 ends, 
	 * or -1 if no preamble is found. The detected wave direction is 
	 * stored in the configuration.
	 * 
	 */
	public int findPreamble(final short[] sampleData) {
		
		// NULL check for sampleData and sampleData's size
		if (sampleData == null || sampleData.length <= 0) {
			return -1;
		}
		
		// constant parameter for reader
		final int AMPLITUDE_BASE = configParameter.getAmplitudeBase();
		final int POSITIVE_DATA_LOW_AMPLITUDE = (int) (AMPLITUDE_BASE * (1 - amplitudeVariance));
		final int POSITIVE_DATA_HIGH_AMPLITUDE = (int) (AMPLITUDE_BASE * (1 + amplitudeVariance));

		final int START_LOW_THRESHOLD = configParameter.getStartLowThreshold();
		final int START_HIGH_THRESHOLD = configParameter.getStartHighThreshold();
		
		final int PREAMBLE_FACTOR = configParameter.getPreambleFactor();

		short startBitDirection = configParameter.getInputWaveDirection();

		// this is the return position that indicates when the preamble is found
		int rv = -1;
		
		// This is samples per bit. 48000 Hz at 4800 baud gives 10; times 300 gives a window of
		// 3000 samples. A zero rate leaves 0, so every candidate is skipped and -1 is returned.
		int IdealSampleCount = 0;
		if (configParameter.getBaudRate() != 0 && configParameter.getInputFrequency() != 0) {
			IdealSampleCount = configParameter.getInputFrequency() / configParameter.getBaudRate();
		}
		
		short minimumSampleCount = configParameter.getMinSampleCount();
		short maximumSampleCount = configParameter.getMaxSampleCount();
		// any streak up to the maximum count is taken as one bit
		minimumSampleCount = 0;

		IdealSampleCount = 300 * IdealSampleCount;
		int dataSize = IdealSampleCount;
		
		Log.v(LOG_TAG, "   DATA RANGE LOW : [" + POSITIVE_DATA_LOW_AMPLITUDE + "]");
		Log.v(LOG_TAG, "   DATA RAMGE HIGH: [" + POSITIVE_DATA_HIGH_AMPLITUDE + "]");
		Log.v(LOG_TAG, "Start evaluating waveform ...");

		boolean neverPassStartLowAndHigh = true;
		
		BitSet bitSet = new BitSet(sampleData.length);
		
		int bitCount = 0;
		int sampleCount = 0;
		short sampleData1 = 0;

		int XStart = 0;
		int XCount = 0;
		int XDelCount = 0;
		
		// each iteration checks one sample out of every 100
		for (int i = 0; i < sampleData.length; i += 100) {
			// A candidate start is a checked sample at or beyond either start threshold.
			if ((int) sampleData[i] <= START_LOW_THRESHOLD 
					|| (int) sampleData[i] >= START_HIGH_THRESHOLD) {
				
				neverPassStartLowAndHigh = false;

				// The next 2 samples must also pass the start threshold
				if (i + 1 < sampleData.length 
						&& 
						((int) sampleData[i + 1] > START_LOW_THRESHOLD 
						&& (int) sampleData[i + 1] < START_HIGH_THRESHOLD)) {
					// A neighbour back inside the thresholds rejects this candidate. A neighbour
					// past the array end does not.
					continue;
				}
				if (i + 2 < sampleData.length 
						&& 
						((int) sampleData[i + 2] > START_LOW_THRESHOLD
						&& (int) sampleData[i + 2] < START_HIGH_THRESHOLD)) {
					continue;
				}
				
				// Skip the first part of the preamble length
				int skipLength = 0;
				if (PREAMBLE_FACTOR != 0) {
					// With 3000 ideal samples and factor 3, 1000 are skipped and 2000 are checked.
					skipLength = IdealSampleCount / PREAMBLE_FACTOR;
				}
				dataSize = IdealSampleCount - skipLength;

				// start position of data
				int dataPos = i + skipLength;

				Log.v(LOG_TAG, "     Evaluating start position [" + dataPos + "] (" + sampleData[i] + ") out of [" + sampleData.length + "]");

				// not enough samples left for the preamble
				if (dataPos + dataSize > sampleData.length) {
					// The window always ends at i + IdealSampleCount, which grows with i, so no
					// later candidate can fit either.
					return -1;
				}

				// Get how many are in the good range from dataPos
				int startGood = 0;
				for (int j = dataPos; j < dataPos + dataSize; j++) {
					if (Math.abs((int) sampleData[j]) >= POSITIVE_DATA_LOW_AMPLITUDE 
							&& Math.abs((int) sampleData[j]) <= POSITIVE_DATA_HIGH_AMPLITUDE) {
						startGood++;
					}
				}
				if (startGood == 0 || dataSize == 0) {
					// Not a good value range
					continue;
				}
				// 1600 good out of 2000 gives 0.8, which passes the 0.78 minimum.
				double goodRate = (double) startGood / dataSize;

				Log.d(LOG_TAG, " Data in range [" + goodRate + "]. Minimum [" + MINIMUM_SAMPLE_RATE + "]");
				if (goodRate < MINIMUM_SAMPLE_RATE) {
					// Far below the minimum: continue searching after the evaluated start position
					if (goodRate < MINIMUM_SAMPLE_RATE / 2)
						i = dataPos;
					continue;
				}
				
				// Decoding state is reset so bits from an earlier failed candidate never join this
				// one.
				bitSet.clear();
				bitCount = 0;
				sampleCount = 0;
				sampleData1 = 0;

				XStart = 0;
				XCount = 0;
				XDelCount = 0;
				// Decoding runs to the array end, not only to the end of the checked window.
				for (int j = dataPos; j < sampleData.length; j++) {
					boolean isSamplesWithSameSign = false;
					if (sampleCount == 0) {
						sampleData1 = sampleData[j];
						sampleCount = 1;
					} else {
						int dataToAdd = sampleData1 + sampleData[j];
						// |a+b| equals |a|+|b| only when the signs agree or one value is zero. A
						// zero sample therefore extends any streak. The sum is int, so short
						// values cannot overflow.
						isSamplesWithSameSign = (Math.abs(dataToAdd) == (Math.abs(sampleData1) + Math.abs(sampleData[j])));
						if (isSamplesWithSameSign) {
							sampleCount++;
						} else {
							// means it has different sign, so a checking should be performed
							int howManyToSet = 0;
							// A streak up to the maximum gives one bit. Up to 20 times the maximum
							// gives two bits: with a maximum of 12, 13..240 samples give two. A
							// longer streak ends this candidate.
							if (sampleCount >= minimumSampleCount && sampleCount <= maximumSampleCount) {
								howManyToSet = 1;
							} else if (sampleCount > maximumSampleCount && sampleCount <= maximumSampleCount * 20) {
								// If one Sample may be possibly equivalent to 2 because its count is pretty large
								howManyToSet = 2;
							} else if (sampleCount < minimumSampleCount) {
								// Not enough samples in the streak
								Log.v(LOG_TAG, "   Not enough samples in the streak. count is [" + sampleCount + "]");
								break;
							} else if (sampleCount > maximumSampleCount * 20) {
								// Too many samples in the streak
								Log.v(LOG_TAG, "   Too many samples in the streak. count is [" + sampleCount + "]");
								break;
							}
							
							for (int k = 0; k < howManyToSet; k++) {
								// A negative streak is a 0 bit; a zero or positive streak is a 1
								// bit.
								if (sampleData1 < 0) {
									bitSet.set(bitCount++, false);
								} else {
									bitSet.set(bitCount++, true);
								}
								// Until a first 0x5 appears, the window slides one bit at a time.
								// After that, windows are tested only every ten bits from XStart.
								if (XCount <= 0) {
									if (bitCount >= DATA_LENGTH) {
										BitSet bs = bitSet.get(bitCount - DATA_LENGTH, bitCount); 
										if (bs.equals(X_5)) {
											// Direction 1 means normal polarity and 0 means
											// inverted. It is written to the config only on
											// success.
											startBitDirection = 1;
											XStart = bitCount;
											XCount++;
										} else if (bs.equals(X_5_INVERTED)) {
											startBitDirection = 0;
											XStart = bitCount;
											XCount++;
										}
									}
	
								} else if ((bitCount - XStart) % DATA_LENGTH == 0) {
									BitSet bs = bitSet.get(bitCount - DATA_LENGTH, bitCount);
									BitSet XExpected = X_5;
									BitSet XDelExpected = X_6;
									if (startBitDirection == 0) {
										XExpected = X_5_INVERTED;
										XDelExpected = X_6_INVERTED;
									}
									// Once a 0x6 has been seen, a further 0x5 no longer counts.
									// The next character must be 0x6, else the search for a
									// first 0x5 starts again, with the rest of the streak's bits.
									if (XDelCount <= 0 && bs.equals(XExpected)) {
										XCount++;
									} else if (bs.equals(XDelExpected)) {
										XDelCount++;
										if (XDelCount == 2) {
											Log.d(LOG_TAG, "Number of 5: [" + XCount + "]");
											// At least four 0x5 characters, counting the first
											// match, must come before the two 0x6.
											if (XCount < 4) {
												// Not Enough preamble found
												XCount = 0;
												XDelCount = 0;
												Log.v(LOG_TAG, "   Not Enough 0x5 found. Last test bit set is [" + bs + "]");
												continue;
											}
											// j is the first sample of the streak after the final
											// bit.
											rv = j;	// found
											configParameter.setInputWaveDirection(startBitDirection);
											return rv;
										}
									} else {
										XCount = 0;
										XDelCount = 0;
										Log.v(LOG_TAG, "   This is not 0x5 or 0x6. The test bit set is [" + bs + "]");
										Log.v(LOG_TAG, "   Expected 0x5 [" + XExpected + "] or 0x6 [" + XDelExpected + "]");
										continue;
									}
								}
							}

							// start a new streak
							sampleCount = 1;
							sampleData1 = sampleData[j];
						}
					}
				}	// end for J
			}
		}

		// This warns only when no checked sample ever reached a start threshold.
		if (neverPassStartLowAndHigh == true) {
			Log.w(LOG_TAG, "The waveform sample never passed start threshold");
		}
		
		return rv;
	}

	/**
	 * The form used with a fixed configuration: useStoredThresholds tells that the thresholds
	 * already stored in the parameter are to be used as they are, which is what the search
	 * above always does. Returns the same index as findPreamble(sampleData).
	 */
	public int findPreamble(boolean useStoredThresholds, final short[] sampleData) {
		return findPreamble(sampleData);
	}

}
