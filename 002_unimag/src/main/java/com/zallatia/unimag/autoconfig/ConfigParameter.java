package com.zallatia.unimag.autoconfig;

import java.io.Serializable;

/**
 * This is the parameter class that used for board detection test.
 */

public class ConfigParameter implements Serializable {

    /**
     * Fixed serialization id; changing it stops instances serialized under the old value from
     * deserializing.
     */
    private static final long serialVersionUID = -1977574664243812180L;

    /**
     * The constructor overwrites both defaults with whatever it is given, null included.
     * toXMLString inserts them as-is into single-quoted XML attributes.
     */
    private String manufacturer = "";

    private String model = "";

    // fields related with AudioTrack
    private int inputFrequency;

    private int outputFrequency;

    private int audioRecordBufferSize;

    private int readBufferSize;

    // preamble related settings
    private int baudRate;

    private int amplitudeBase;

    /**
     * DataDecoder inverts the decoded raw bits only when this is exactly 0. The default of -1
     * leaves them as read.
     */
    private short inputWaveDirection = -1;

    private short outputWaveDirection = 1;

    /**
     * The start and end thresholds are written by toXMLString as _Low, _High, __Low and __High.
     * DataDecoder does not read them.
     */
    private short startLowThreshold;

    private short startHighThreshold;

    private short endLowThreshold;

    private short endHighThreshold;

    // Samples strictly between the data low and high thresholds are
    // treated as bad data
    private short dataLowThreshold;

    /**
     * In DataDecoder, a run of maxSampleCount * 20 consecutive bad samples ends parsing.
     */
    private short dataHighThreshold;

    // The minimum sample count of valid data
    private short minSampleCount;

    // The maximum sample count of valid data
    private short maxSampleCount;

    /**
     * Written by toXMLString as preAmbleFactor. DataDecoder does not read it.
     */
    private short preambleFactor = 2;

    /**
     * Only identity is set here. Every numeric field stays 0 and the directions and preamble
     * factor keep their defaults until a setter runs.
     */
    public ConfigParameter(String manufactor, String model) {
        this.manufacturer = manufactor;
        this.model = model;
    }

    public void setManufacturer(String manufactor) {
        this.manufacturer = manufactor;
    }

    public void setModel(String model) {
        this.model = model;
    }

    /**
     * Each accessor locks this object, so a single read or write is consistent. Reading several
     * fields one after another is not one atomic snapshot.
     */
    public synchronized int getInputFrequency() {
        return inputFrequency;
    }

    public synchronized void setInputFrequency(int inputFrequency) {
        this.inputFrequency = inputFrequency;
    }

    public synchronized int getOutputFrequency() {
        return outputFrequency;
    }

    public synchronized void setOutputFrequency(int outputFrequency) {
        this.outputFrequency = outputFrequency;
    }

    public synchronized int getAudioRecordBufferSize() {
        return audioRecordBufferSize;
    }

    public synchronized void setAudioRecordBufferSize(
            int audioRecordBufferSize) {
        this.audioRecordBufferSize = audioRecordBufferSize;
    }

    public synchronized int getReadBufferSize() {
        return readBufferSize;
    }

    public synchronized void setReadBufferSize(int readBufferSize) {
        this.readBufferSize = readBufferSize;
    }

    public synchronized int getBaudRate() {
        return baudRate;
    }

    public synchronized void setBaudRate(int baudRate) {
        this.baudRate = baudRate;
    }

    public synchronized int getAmplitudeBase() {
        return amplitudeBase;
    }

    public synchronized void setAmplitudeBase(int amplitudeBase) {
        this.amplitudeBase = amplitudeBase;
    }

    public synchronized short getInputWaveDirection() {
        return inputWaveDirection;
    }

    public synchronized void setInputWaveDirection(short waveDirect) {
        this.inputWaveDirection = waveDirect;
    }

    public synchronized short getOutputWaveDirection() {
        return outputWaveDirection;
    }

    public synchronized void setOutputWaveDirection(short waveDirect) {
        this.outputWaveDirection = waveDirect;
    }

    public synchronized short getStartLowThreshold() {
        return startLowThreshold;
    }

    public synchronized void setStartLowThreshold(short startLowThreshold) {
        this.startLowThreshold = startLowThreshold;
    }

    public synchronized short getStartHighThreshold() {
        return startHighThreshold;
    }

    public synchronized void setStartHighThreshold(short startHighThreshold) {
        this.startHighThreshold = startHighThreshold;
    }

    public synchronized short getEndLowThreshold() {
        return endLowThreshold;
    }

    public synchronized void setEndLowThreshold(short endLowThreshold) {
        this.endLowThreshold = endLowThreshold;
    }

    public synchronized short getEndHighThreshold() {
        return endHighThreshold;
    }

    public synchronized void setEndHighThreshold(short endHighThreshold) {
        this.endHighThreshold = endHighThreshold;
    }

    public synchronized short getDataLowThreshold() {
        return dataLowThreshold;
    }

    public synchronized void setDataLowThreshold(short dataLowThreshold) {
        this.dataLowThreshold = dataLowThreshold;
    }

    public synchronized short getDataHighThreshold() {
        return dataHighThreshold;
    }

    public synchronized void setDataHighThreshold(short dataHighThreshold) {
        this.dataHighThreshold = dataHighThreshold;
    }

    public synchronized short getMinSampleCount() {
        return minSampleCount;
    }

    public synchronized void setMinSampleCount(short minSampleCount) {
        this.minSampleCount = minSampleCount;
    }

    public synchronized short getMaxSampleCount() {
        return maxSampleCount;
    }

    public synchronized void setMaxSampleCount(short maxSampleCount) {
        this.maxSampleCount = maxSampleCount;
    }

    public synchronized short getPreambleFactor() {
        return preambleFactor;
    }

    public synchronized void setPreambleFactor(short preambleFactor) {
        this.preambleFactor = preambleFactor;
    }

    /**
     * One tuning value per line. Manufacturer and model are not included.
     */
    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("outputFrequency [" + outputFrequency + "]\n");
        sb.append("inputFrequency  [" + inputFrequency + "]\n");
        sb.append("baudRate        [" + baudRate + "]\n");
        sb.append("audioRecordBufferSize [" + audioRecordBufferSize + "]\n");
        sb.append("readBufferSize        [" + readBufferSize + "]\n");
        sb.append("amplitudeBase       [" + amplitudeBase + "]\n");
        sb.append("inputWaveDirection  [" + inputWaveDirection + "]\n");
        sb.append("outputWaveDirection [" + outputWaveDirection + "]\n");
        sb.append("startLowThreshold   [" + startLowThreshold + "]\n");
        sb.append("startHighThreshold  [" + startHighThreshold + "]\n");
        sb.append("endLowThreshold     [" + endLowThreshold + "]\n");
        sb.append("endHighThreshold    [" + endHighThreshold + "]\n");
        sb.append("dataLowThreshold    [" + dataLowThreshold + "]\n");
        sb.append("dataHighThreshold [" + dataHighThreshold + "]\n");
        sb.append("minSampleCount  [" + minSampleCount + "]\n");
        sb.append("maxSampleCount  [" + maxSampleCount + "]\n");
        sb.append("preambleFactor  [" + preambleFactor + "]\n");

        return sb.toString();
    }

    /**
     * Lists only the five audio setup values under test: baud rate, both frequencies and both
     * buffer sizes.
     */
    public String getTestingMessage() {
        StringBuffer sb = new StringBuffer();
        sb.append("Currently testing ...\n");
        sb.append("\tbaudRate              :\t" + baudRate + "\n");
        sb.append("\toutputFrequency       :\t" + outputFrequency + "\n");
        sb.append("\tinputFrequency        :\t" + inputFrequency + "\n");
        sb.append("\taudioRecordBufferSize :\t" + audioRecordBufferSize + "\n");
        sb.append("\treadBufferSize        :\t" + readBufferSize + "\n");

        return sb.toString();
    }

    /**
     * Tag names differ from field names: WaveDirct holds inputWaveDirection, _Low/_High hold the
     * start thresholds, __Low/__High hold the end thresholds, and device_Apm_Base holds
     * amplitudeBase.
     */
    public String toXMLString() {
        String endOfLine = "\n";
        StringBuffer sb = new StringBuffer();
        sb.append("<autoConfigResult manufacturer='" + manufacturer
                + "' model='" + model + "'>" + endOfLine);
        sb.append("<directionOutputWave>" + outputWaveDirection
                + "</directionOutputWave>" + endOfLine);
        sb.append("<InputFreq>" + inputFrequency + "</InputFreq>" + endOfLine);
        sb.append("<OutputFreq>" + outputFrequency + "</OutputFreq>"
                + endOfLine);
        sb.append("<WaveDirct>" + inputWaveDirection + "</WaveDirct>"
                + endOfLine);
        sb.append("<RecBuffSize>" + readBufferSize + "</RecBuffSize>"
                + endOfLine);
        sb.append("<ReadRecBuffSize>" + audioRecordBufferSize
                + "</ReadRecBuffSize>" + endOfLine);
        sb.append("<_Low>" + startLowThreshold + "</_Low>" + endOfLine);
        sb.append("<_High>" + startHighThreshold + "</_High>" + endOfLine);
        sb.append("<__Low>" + endLowThreshold + "</__Low>" + endOfLine);
        sb.append("<__High>" + endHighThreshold + "</__High>" + endOfLine);
        sb.append("<highThreshold>" + dataHighThreshold + "</highThreshold>"
                + endOfLine);
        sb.append("<lowThreshold>" + dataLowThreshold + "</lowThreshold>"
                + endOfLine);
        sb.append("<device_Apm_Base>" + amplitudeBase + "</device_Apm_Base>"
                + endOfLine);
        sb.append("<min>" + minSampleCount + "</min>" + endOfLine);
        sb.append("<max>" + maxSampleCount + "</max>" + endOfLine);
        sb.append("<baudRate>" + baudRate + "</baudRate>" + endOfLine);
        sb.append("<preAmbleFactor>" + preambleFactor + "</preAmbleFactor>"
                + endOfLine);
        sb.append("</autoConfigResult>" + endOfLine);

        return sb.toString();
    }

}
