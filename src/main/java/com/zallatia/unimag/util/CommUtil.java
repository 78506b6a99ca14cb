/*
 * Turns hex command strings into framed command strings and then into byte waveforms for output at
 * a chosen sample rate, and also copies reader settings into a ConfigParameter and wraps a static
 * log helper. The packaging methods add "KK" padding, the preamble, the command and an XOR check
 * byte. createCommandWaveData maps that string to one byte per character with toByteArray, groups
 * characters in pairs, picks a flag per 2-bit piece or per upper nibble, and joins the flag
 * buffers from getWaveBufferDataByFlag. The log helper is a shared static that must be created
 * with createLogFile before the write methods do anything.
 */
package com.zallatia.unimag.util;

import IDTech.MSR.XMLManager.StructConfigParameters;
import IDTech.MSR.uniMag.LogHelper;

import android.content.Context;

import com.zallatia.unimag.autoconfig.ConfigParameter;

import java.util.ArrayList;
import java.util.List;

public class CommUtil
{

    /**
     * Selector values for getPowerupFrames and createPowerUpFrame, compared with ==; any other
     * value leaves the frame count at its default of 9.
     */
    public static class PowerUpFrequency
    {
        public static int PowerupWith2_4K=1;
        public static int PowerupWith2K=2;
    }
    /**
     * The prefix holds one "KK" per full iFactor (20) of powerupLastPreCmd and the suffix one per
     * full 20 of powerupLastFlwCmd; for example 60 and 25 give "KKKKKK" before and "KK" after,
     * then preamble, command and its two-digit LRC.
     */
    public static String packageCommand(int powerupLastPreCmd,String strCmd,int powerupLastFlwCmd)
    {
        if(strCmd == null) return null;

        String strBeforeCmd = "";
        String strAfterCmd = "";
        int LoopOne = powerupLastPreCmd / iFactor;
        // A lead-in shorter than iFactor gives no padding and returns null, so callers must pass
        // at least 20; the follow-on count may be zero.
        if(LoopOne <= 0) return null;

        for(int i=0; i< LoopOne ;i++)
        {
            strBeforeCmd+="KK";
        }

        LoopOne = powerupLastFlwCmd / iFactor;
        for(int i=0; i< LoopOne ;i++)
        {
            strAfterCmd+="KK";
        }

        // An empty strCmd reaches getByteArray through getLRC and throws IllegalArgumentException
        // rather than returning null.
        String strLRC = getLRC(strCmd);
        return strBeforeCmd + CommUtil.str_preamble + strCmd + strLRC+strAfterCmd;
    }

    /**
     * Same framing as packageCommand but with no LRC appended, so strCmd is sent exactly as given
     * between preamble and padding.
     */
    public static String packageRawDataCommand(int powerupLastPreCmd,String strCmd,int powerupLastFlwCmd)
    {
        if(strCmd == null) return null;

        String strBeforeCmd = "";
        String strAfterCmd = "";
        int LoopOne = powerupLastPreCmd / iFactor;
        if(LoopOne <= 0) return null;

        for(int i=0; i< LoopOne ;i++)
        {
            strBeforeCmd+="KK";
        }

        LoopOne = powerupLastFlwCmd / iFactor;
        for(int i=0; i< LoopOne ;i++)
        {
            strAfterCmd+="KK";
        }


        return strBeforeCmd + CommUtil.str_preamble + strCmd +strAfterCmd;
    }

    /**
     * strCmd is not null-checked here; the baud code and "03" are appended before the LRC, so the
     * check byte covers them too, e.g. "19200" adds "36" then "03".
     */
    public static String packageCommandSetBaudRate(int powerupLastPreCmd,String strCmd,String strBaudRate,int powerupLastFlwCmd)
    {
        String strBeforeCmd = "";
        String strAfterCmd = "";
        int LoopOne = powerupLastPreCmd / iFactor;
        if(LoopOne <= 0) return null;

        for(int i=0; i< LoopOne ;i++)
        {
            strBeforeCmd+="KK";
        }

        LoopOne = powerupLastFlwCmd / iFactor;
        for(int i=0; i< LoopOne ;i++)
        {
            strAfterCmd+="KK";
        }

        String strCmdTemp = strCmd+getBaudRateHex(strBaudRate)+"03";
        String strLRC = getLRC(strCmdTemp);
        return strBeforeCmd + CommUtil.str_preamble + strCmdTemp + strLRC + strAfterCmd;
    }

    /**
     * XORs the bytes that the hex pairs of strData decode to and returns the result as two
     * lowercase hex digits; "0203" gives 0x02 ^ 0x03 = "01".
     */
    public static String getLRC(String strData)
    {
        // getByteArray returns an array as long as the string, with only the first half filled;
        // the zero bytes that follow leave the XOR unchanged.
        byte[] bytes = getByteArray(strData);
        byte lrc = bytes[0];
        for (int i = 1; i < bytes.length; i++)
        {
            lrc = (byte) (lrc ^ bytes[i]);
        }
        // always two hex digits so the packaged command stays byte-aligned
        return String.format("%02x", 0xFF & lrc);
    }

    /**
     * Byte form of the same XOR; null gives 0, and a non-empty array is needed because the first
     * element seeds the result.
     */
    public static byte getLRC(byte[] byteArray)
    {
        if (byteArray == null)
        {
            return 0;
        }
        byte lrc = byteArray[0];
        for (int i = 1; i < byteArray.length; i++)
        {
            lrc = (byte) (lrc ^ byteArray[i]);
        }
        return lrc;
    }

    /**
     * Maps the five listed rates to their one-byte hex code by exact string match; baudRate must
     * be non-null, since compareTo is called on it.
     */
    public static String getBaudRateHex(String baudRate)
    {
        String baudRateHexString=null;
        if (baudRate.compareTo("38400")==0)
        {
            baudRateHexString="37";
        }else if(baudRate.compareTo("19200")==0)
        {
            baudRateHexString="36";
        }else if(baudRate.compareTo("9600")==0)
        {
            baudRateHexString="35";
        }else if(baudRate.compareTo("4800")==0)
        {
            baudRateHexString="34";
        }else if(baudRate.compareTo("2400")==0)
        {
            baudRateHexString="33";
        }else
        {
            // Any rate not listed falls back to the 9600 code.
            baudRateHexString = "35";
        }
        return baudRateHexString;
    }

    /**
     * Packs each pair of hex characters into one byte, high nibble first, so "a5" gives 0xA5; an
     * odd final character is ignored.
     */
    public static byte[] getByteArray(String hexString){
        if (null == hexString || hexString.length() <= 0) {
            throw new IllegalArgumentException("this hexString must not be empty");
        } else {
            hexString = hexString.toLowerCase();
            byte[] byteArray = new byte[hexString.length()];

            for (int i = 0; i < byteArray.length / 2; ++i) {
                // Character.digit gives -1 for a non-hex character, and masking with 15 turns that
                // into nibble 0xF.
                byte dataH = (byte)(Character.digit(hexString.charAt(2 * i), 16) & 15);
                byte dataL = (byte)(Character.digit(hexString.charAt(2 * i + 1), 16) & 15);
                byteArray[i] = (byte)(dataH << 4 & 240 | dataL & 15);
            }

            return byteArray;
        }
    }

    /**
     * Unlike getByteArray, this gives one byte per character: hex digits become 0x00 to 0x0F and
     * other characters get a non-zero upper nibble that createCommandWaveData reads as a flag.
     */
    public static byte[] toByteArray(String hexString){
        if (null == hexString) {
            throw new IllegalArgumentException("this hexString must not be empty");
        } else {
            hexString = hexString.toLowerCase();
            byte[] byteArray = new byte[hexString.length()];
            int k = 0;

            for (int i = 0; i < byteArray.length; ++i) {
                // A non-hex character yields -1 here, which the mask turns into 0x0F before the
                // check below sets its upper bits.
                byte data = (byte)(Character.digit(hexString.charAt(k), 16) & 15);

                byteArray[i] = data;
                // Outside '0'-'9' and 'a'-'f' (after lowercasing), 'p' becomes 0x0F | 0x70 = 0x7F
                // (flag 7) and any other character, such as the 'k' of "KK" padding, becomes 0xFF
                // (flag 15).
                if ((hexString.charAt(k) < 48 || hexString.charAt(k) > 57) && (hexString.charAt(k) < 97 || hexString.charAt(k) > 102)) {
                    if (hexString.charAt(k) == 112) {
                        byteArray[i] = (byte)(byteArray[i] | 112);
                    } else {
                        byteArray[i] = (byte)(byteArray[i] | 240);
                    }
                }

                ++k;
            }

            return byteArray;
        }
    }

    /**
     * Only 24000 selects the 24K tables; 48000 and every other rate use the 48K tables.
     */
    public static byte[] getWaveBufferDataByFlag(byte flag,int outputFrequency ,int outputWaveDirection)
    {
        switch(outputFrequency)
        {
            case 24000:
                return getWaveBufferDataByFlag24K(flag,outputWaveDirection);
            case 48000:
                return getWaveBufferDataByFlag48K(flag,outputWaveDirection);
            default:
                return getWaveBufferDataByFlag48K(flag,outputWaveDirection);
        }

    }
    /**
     * Shared frames for createPowerUpFrame; the per-flag builders use local copies instead, so
     * swapping polarity there never changes these.
     */
    static final byte[] startFrame = {(byte) 0x80,(byte) 0x80};
    static final byte[] positiveFrame = {(byte) 0xFF,(byte) 0x01};
    static final byte[] negativeFrame = {(byte) 0x01,(byte) 0xFF};


    /**
     * Divisor that turns a power-up length into a count of "KK" pairs in the packaging methods.
     */
    public static final int iFactor = 20;
    /**
     * Written between the leading padding and the command in every packaged string.
     */
    public static final String str_preamble="FF00FF00FF00FF00";

    /**
     * outputFrequency is passed as getPowerupFrames' sampleRate and waveFrequency as its
     * PowerUpFrequency selector. The static frames are used unchanged, so
     * polarity is never inverted. The size is 4 + 4*frames; 44100 with PowerupWith2_4K gives 8
     * frames and 36 bytes.
     */
    public static byte[] createPowerUpFrame(int outputFrequency ,int waveFrequency)
    {
        int frames = getPowerupFrames(outputFrequency,waveFrequency);
        int writePos = 0;

        byte[] frameBuffer = new byte[(startFrame.length*2) + (positiveFrame.length*frames) + (negativeFrame.length*frames)];

        System.arraycopy(startFrame, 0, frameBuffer, 0, startFrame.length);
        writePos = startFrame.length;

        for (int i = 0; i < frames; i++)
        {
            System.arraycopy(positiveFrame, 0, frameBuffer, writePos, positiveFrame.length);
            writePos += positiveFrame.length;
        }

        System.arraycopy(startFrame, 0, frameBuffer, writePos, startFrame.length);
        writePos += startFrame.length;

        for (int i = 0; i < frames; i++)
        {
            System.arraycopy(negativeFrame, 0, frameBuffer, writePos, negativeFrame.length);
            writePos += negativeFrame.length;

        }

        return frameBuffer;
    }

    /**
     * Returns how many positive and negative frame pairs the power-up burst has for a sample rate;
     * the two tables differ only at 24000 (4 vs 5), 41000 (8 vs 9), 44100 (8 vs 10) and 48000 (9
     * vs 11).
     */
    public static int getPowerupFrames(int sampleRate , int powerUpFrequency)
    {
        // Kept for an unlisted sample rate or an unknown selector, so e.g. 96000 gives 9 frames
        // either way.
        int frames = 9;

        if (powerUpFrequency==PowerUpFrequency.PowerupWith2_4K)
        {
            switch (sampleRate)
            {
                case 8000:
                    frames = 1;
                    break;
                case 11025:
                    frames = 2;
                    break;
                case 12000:
                    frames = 3;
                    break;
                case 16000:
                    frames = 3;
                    break;
                case 22050:
                    frames = 4;
                    break;
                case 24000:
                    frames = 4;
                    break;
                case 32000:
                    frames = 7;
                    break;
                case 41000:
                    frames = 8;
                    break;
                case 44100:
                    frames = 8;
                    break;
                case 48000:
                    frames = 9;
                    break;
                default:
                    break;
            }
        }
        else if (powerUpFrequency==PowerUpFrequency.PowerupWith2K)
        {
            switch (sampleRate)
            {
                case 8000:
                    frames = 1;
                    break;
                case 11025:
                    frames = 2;
                    break;
                case 12000:
                    frames = 3;
                    break;
                case 16000:
                    frames = 3;
                    break;
                case 22050:
                    frames = 4;
                    break;
                case 24000:
                    frames = 5;
                    break;
                case 32000:
                    frames = 7;
                    break;
                case 41000:
                    frames = 9;
                    break;
                case 44100:
                    frames = 10;
                    break;
                case 48000:
                    frames = 11;
                    break;
                default:
                    break;
            }
        }

        return frames;
    }

    /**
     * Builds the buffer for one flag at the 48K rate: start frame, frames positive pairs, start
     * frame, frames negative pairs, then the whole block repeated period (10) times; flag 0 gives
     * (4 + 4*9) * 10 = 400 bytes.
     */
    private static byte[] getWaveBufferDataByFlag48K(byte flag,int outputWaveDirection)
    {


        int frames = 9;
        int period = 10;

        // Local copies so that the swap below affects only this call.
        byte[] startFrame = {(byte) 0x80,(byte) 0x80};
        byte[] positiveFrame = {(byte) 0xFF,(byte) 0x01};
        byte[] negativeFrame = {(byte) 0x01,(byte) 0xFF};

        // Direction 1 swaps the two bytes of each frame, inverting polarity; any other value keeps
        // the default order.
        if (outputWaveDirection==1)
        {
            positiveFrame[0]=(byte)0x01;
            positiveFrame[1]=(byte)0xFF;
            negativeFrame[0]=(byte)0xFF;
            negativeFrame[1]=(byte)0x01;
        }

        switch (flag)
        {
            case 0:
                frames = 9;
                break;
            case 1:
                frames = 7;
                break;
            case 2:
                frames = 6;
                break;
            case 3:
                frames = 5;
                break;
            // Flag 7 uses a different layout with no leading start frame: 7 positive pairs, start
            // frame, 7 negative pairs, so one block is 2 + 28 = 30 bytes and the result 300.
            case 7:
                frames = 7;
            {
                int writePos = 0;
                byte[] realBuffer = new byte[startFrame.length+(positiveFrame.length*frames) + (negativeFrame.length*frames)];

                for (int i = 0; i < frames; i++)
                {
                    System.arraycopy(positiveFrame, 0, realBuffer, writePos, positiveFrame.length);
                    writePos += positiveFrame.length;
                }

                System.arraycopy(startFrame, 0, realBuffer, writePos, startFrame.length);
                writePos += startFrame.length;

                for (int i = 0; i < frames; i++)
                {
                    System.arraycopy(negativeFrame, 0, realBuffer, writePos, negativeFrame.length);
                    writePos += negativeFrame.length;

                }

                writePos = 0;
                byte[] _realBufferWithPeriods = new byte[realBuffer.length * period];

                for (int i = 0; i < period; i++)
                {
                    System.arraycopy(realBuffer, 0, _realBufferWithPeriods, writePos, realBuffer.length);
                    writePos += realBuffer.length;
                }

                return _realBufferWithPeriods;
            }
            case 15:
                frames = 11;
                break;
            default:
                // Flags other than 0, 1, 2, 3, 7 and 15 give null; createCommandWaveData only
                // produces 0 to 3, 7 and 15.
                return null;

        }

        int writePos = 0;
        // Block length is 4 + 4*frames; flag 15 gives 48 bytes, then 480 after repetition.
        byte[] realBuffer = new byte[(startFrame.length*2) + (positiveFrame.length*frames) + (negativeFrame.length*frames)];

        System.arraycopy(startFrame, 0, realBuffer, 0, startFrame.length);
        writePos = startFrame.length;

        for (int i = 0; i < frames; i++)
        {
            System.arraycopy(positiveFrame, 0, realBuffer, writePos, positiveFrame.length);
            writePos += positiveFrame.length;
        }

        System.arraycopy(startFrame, 0, realBuffer, writePos, startFrame.length);
        writePos += startFrame.length;

        for (int i = 0; i < frames; i++)
        {
            System.arraycopy(negativeFrame, 0, realBuffer, writePos, negativeFrame.length);
            writePos += negativeFrame.length;

        }

        writePos = 0;
        byte[] _realBufferWithPeriods = new byte[realBuffer.length * period];

        for (int i = 0; i < period; i++)
        {
            System.arraycopy(realBuffer, 0, _realBufferWithPeriods, writePos, realBuffer.length);
            writePos += realBuffer.length;
        }

        return _realBufferWithPeriods;
    }

    /**
     * Same layout rules as the 48K builder, with fewer frames per flag; flag 0 gives (4 + 4*4) *
     * 10 = 200 bytes.
     */
    private static byte[] getWaveBufferDataByFlag24K(byte flag,int outputWaveDirection)
    {

        int frames = 9;
        int period = 10;

        byte[] startFrame = {(byte) 0x80,(byte) 0x80};
        byte[] positiveFrame = {(byte) 0xFF,(byte) 0x01};
        byte[] negativeFrame = {(byte) 0x01,(byte) 0xFF};

        if (outputWaveDirection==1)
        {
            positiveFrame[0]=(byte)0x01;
            positiveFrame[1]=(byte)0xFF;
            negativeFrame[0]=(byte)0xFF;
            negativeFrame[1]=(byte)0x01;
        }

        switch (flag)
        {
            case 0:
                frames = 4;
                break;

            case 1:
                frames = 3;
                break;

            // At this rate flag 2, not 7, takes the layout without a leading start frame: 3
            // positive pairs, start frame, 3 negative pairs, 14 bytes per block and 140 in all.
            case 2:
                frames = 3;
            {
                int writePos = 0;
                byte[] realBuffer = new byte[startFrame.length+(positiveFrame.length*frames) + (negativeFrame.length*frames)];

                for (int i = 0; i < frames; i++)
                {
                    System.arraycopy(positiveFrame, 0, realBuffer, writePos, positiveFrame.length);
                    writePos += positiveFrame.length;
                }

                System.arraycopy(startFrame, 0, realBuffer, writePos, startFrame.length);
                writePos += startFrame.length;

                for (int i = 0; i < frames; i++)
                {
                    System.arraycopy(negativeFrame, 0, realBuffer, writePos, negativeFrame.length);
                    writePos += negativeFrame.length;

                }

                writePos = 0;
                byte[] _realBufferWithPeriods = new byte[realBuffer.length * period];

                for (int i = 0; i < period; i++)
                {
                    System.arraycopy(realBuffer, 0, _realBufferWithPeriods, writePos, realBuffer.length);
                    writePos += realBuffer.length;
                }

                return _realBufferWithPeriods;
            }
            case 3:
                frames = 2;
                break;

            // Flag 7 takes the normal layout here with 6 frames, so 28 bytes per block.
            case 7:
                frames = 6;
                break;

            case 15:
                frames = 5;
                break;

            default:
                return null;

        }

        int writePos = 0;
        byte[] realBuffer = new byte[(startFrame.length*2) + (positiveFrame.length*frames) + (negativeFrame.length*frames)];

        System.arraycopy(startFrame, 0, realBuffer, 0, startFrame.length);
        writePos = startFrame.length;

        for (int i = 0; i < frames; i++)
        {
            System.arraycopy(positiveFrame, 0, realBuffer, writePos, positiveFrame.length);
            writePos += positiveFrame.length;
        }

        System.arraycopy(startFrame, 0, realBuffer, writePos, startFrame.length);
        writePos += startFrame.length;

        for (int i = 0; i < frames; i++)
        {
            System.arraycopy(negativeFrame, 0, realBuffer, writePos, negativeFrame.length);
            writePos += negativeFrame.length;

        }

        writePos = 0;
        byte[] _realBufferWithPeriods = new byte[realBuffer.length * period];

        for (int i = 0; i < period; i++)
        {
            System.arraycopy(realBuffer, 0, _realBufferWithPeriods, writePos, realBuffer.length);
            writePos += realBuffer.length;
        }

        return _realBufferWithPeriods;
    }

    /**
     * Reads the command two characters at a time and emits four flag buffers per pair, all joined
     * in order into one waveform; an odd final character is dropped.
     */
    public static byte[] createCommandWaveData(String command ,int frequencyOutput ,int outputWaveDirection)
    {

        if ((command == null) || (command.length() <= 0)) return null;

        byte[] data=null;
        data = toByteArray(command);
        List<byte[]> dataList = new ArrayList<>();
        if(data == null) return null;

        // For hex digits both upper nibbles are 0 and the 4-bit values are split into two 2-bit
        // flags each; e.g. '6' (0x06) gives low 2 and high 1.
        for (int i = 0; i < (data.length / 2); i++) {
            byte _data1=data[(2 * i)], _data2=data[(2*i+1)];

            byte low1 = (byte)(_data1 & 0x3);
            byte high1 = (byte)((_data1 >> 2) & 0x3);

            byte low2 = (byte)(_data2 & 0x3);
            byte high2 = (byte)((_data2 >> 2) & 0x3);

            byte highFlag1 = (byte)(((_data1 >> 4) & 0xF));
            byte highFlag2 = (byte)(((_data2 >> 4) & 0xF));
            // The per-digit path applies only when both characters of the pair are hex digits.
            if ((highFlag2 == 0) && (highFlag1 == 0)){

                byte[] tmpLow1 = getWaveBufferDataByFlag(low1,frequencyOutput ,outputWaveDirection);
                byte[] tmpHig1 = getWaveBufferDataByFlag(high1,frequencyOutput ,outputWaveDirection);
                byte[] tmpLow2 = getWaveBufferDataByFlag(low2,frequencyOutput ,outputWaveDirection);
                byte[] tmpHig2 = getWaveBufferDataByFlag(high2,frequencyOutput ,outputWaveDirection);
                // Order is second character before first, and low 2 bits before high 2 bits within
                // each character.
                dataList.add(tmpLow2);
                dataList.add(tmpHig2);
                dataList.add(tmpLow1);
                dataList.add(tmpHig1);

            }else{

                // If either character is a marker, their flags are ORed, so 'k' with a digit gives
                // 15 and 'p' with a digit gives 7, and the pair becomes four copies of that one
                // buffer.
                highFlag2 |= highFlag1;

                // The same array object is added four times; it is only read when copied into the
                // result below.
                byte[] tmp2 = getWaveBufferDataByFlag(highFlag2,frequencyOutput ,outputWaveDirection);
                dataList.add(tmp2);
                dataList.add(tmp2);
                dataList.add(tmp2);
                dataList.add(tmp2);
            }
        }

        int totaoLenEx = 0;
        int totaoLen = 0;
        byte[] realBuffer = null;

        // Reached only if the command had fewer than two characters, since each pair adds four
        // entries.
        if (dataList.size() <= 0) return null;

        //create real buffer length realBuffer.
        for (int i = 0; i < dataList.size(); i++)
            totaoLen += dataList.get(i).length;

        // Sized from the summed entry lengths so the copy loop fills the buffer exactly.
        realBuffer = new byte[totaoLen];

        //copy datalist -> realBuffer
        for (int i = 0; i < dataList.size(); i++) {

            System.arraycopy(dataList.get(i), 0, realBuffer, totaoLenEx, dataList.get(i).length);
            totaoLenEx += dataList.get(i).length;
        }

        dataList.clear();
        dataList = null;
        return realBuffer;
    }

    /**
     * Copies each field of the struct into a new ConfigParameter made from name and value; the
     * struct must be non-null.
     */
    public static ConfigParameter getConfigParameterFromStruct(String name,String value,StructConfigParameters paramStructConfigParameters) {


        ConfigParameter localConfigParameter = new ConfigParameter(name, value);

        short outputWaveDirection = paramStructConfigParameters.getDirectionOutputWave();
        localConfigParameter.setOutputWaveDirection(outputWaveDirection);

        int inputFrequency = paramStructConfigParameters.getFrequenceInput();
        localConfigParameter.setInputFrequency(inputFrequency);
        int outputFrequency = paramStructConfigParameters.getFrequenceOutput();
        localConfigParameter.setOutputFrequency(outputFrequency);

        // The input direction getter is narrowed to short to fit the setter.
        short inputWaveDirection =  (short)paramStructConfigParameters.getWaveDirection();
        localConfigParameter.setInputWaveDirection(inputWaveDirection);

        short  highThreshold=  paramStructConfigParameters.gethighThreshold();
        localConfigParameter.setDataHighThreshold(highThreshold);

        short lowThreshold= paramStructConfigParameters.getlowThreshold();
        localConfigParameter.setDataLowThreshold(lowThreshold);

        int baudRate= paramStructConfigParameters.getBaudRate();
        localConfigParameter.setBaudRate(baudRate);

        short minSampleCount= paramStructConfigParameters.getMin();
        localConfigParameter.setMinSampleCount(minSampleCount);

        short maxSampleCount= paramStructConfigParameters.getMax();
        localConfigParameter.setMaxSampleCount(maxSampleCount);

        short preambleFactor= paramStructConfigParameters.getPreAmbleFactor();
        localConfigParameter.setPreambleFactor(preambleFactor);

        // The record buffer size goes to the read buffer size, and the record read buffer size
        // below goes to the audio record buffer size.
        int readBufferSize= paramStructConfigParameters.getRecordBufferSize();
        localConfigParameter.setReadBufferSize(readBufferSize);

        int audioRecordBufferSize= paramStructConfigParameters.getRecordReadBufferSize();
        localConfigParameter.setAudioRecordBufferSize(audioRecordBufferSize);

        byte shuttleChannel= paramStructConfigParameters.getShuttleChannel();
        localConfigParameter.setShuttleChannel(shuttleChannel);

        short forceHeadsetPlug = paramStructConfigParameters.getForceHeadsetPlug();
        localConfigParameter.setForceHeadsetPlug(forceHeadsetPlug);

        short useVoiceRecognition = paramStructConfigParameters.getUseVoiceRecognition();
        localConfigParameter.setUseVoiceRecognition(useVoiceRecognition);

        localConfigParameter.setVolumeLevelAdjust(paramStructConfigParameters.getVolumeLevelAdjust());

        return localConfigParameter;
    }
    /////////////////////////////////////////////////////////////////////////////////////////
    //Used for saving logs
    /////////////////////////////////////////////////////////////////////////////////////////
    public static void createLogFile(Context ctx)
    {
        // Replaces any earlier helper; the write and enable methods below do nothing until this
        // has run.
        _myLog = new LogHelper(false,true,ctx);
    }

    /**
     * Silently ignored when no helper exists.
     */
    public static void setEnableSaveLog(boolean saveLog)
    {
        if (_myLog!=null)
            _myLog.setEnableSaveLog(saveLog);
    }

    public static void WriteLogIntoFile(String strLogInfo)
    {
        if (_myLog!=null)
            _myLog.WriteLog(strLogInfo);
    }

    public static void WriteCleanLogIntoFile(String strLogInfo)
    {
        if (_myLog!=null)
            _myLog.WriteCleanLog(strLogInfo);
    }

    public static void closeLogFile()
    {
        // Only drops the shared reference, so later writes become no-ops until createLogFile is
        // called again.
        _myLog = null;
    }

    /**
     * Static, so one helper is shared by every caller in the process.
     */
    private static LogHelper _myLog = null;
}
