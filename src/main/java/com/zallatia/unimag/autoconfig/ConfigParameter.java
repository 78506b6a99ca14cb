/*
 * Holds one device's audio tuning values (capture and playback rates, buffer sizes, baud rate,
 * amplitude, wave direction, three threshold bands, sample counts, preamble factor and a few
 * device switches) and renders them as a log dump, a short testing message or an XML element.
 * Nothing is validated: each setter stores what it is given. Most tuning accessors synchronize on
 * the instance so that values can be read and written from different threads. The identity fields
 * and the last four switches are not synchronized. The class is Serializable, so a tuned set can
 * be saved and restored as one object.
 */
package com.zallatia.unimag.autoconfig;

import android.os.Build;

import java.io.Serializable;

public class ConfigParameter implements Serializable {

    /**
     * Fixed so that saved instances can still be read after the class is rebuilt; changing this
     * value makes earlier serialized data unreadable.
     */
    private static final long serialVersionUID = -1977574664243812180L;

    private String manufacturer = "";
    private String model = "";

    /**
     * Sample rates in hertz for capture and playback.
     */
    private int inputFrequency = 4800;
    private int outputFrequency = 4800;

    /**
     * Zero means not chosen yet: RecordThread treats any value of zero or less as unset, derives a
     * size from the platform minimum and writes it back through the setter.
     */
    private int audioRecordBufferSize = 0;
    private int readBufferSize = 0;

    private int baudRate = 9600;
    private int amplitudeBase = 25000;

    /**
     * toXMLString writes outputWaveDirection as directionOutputWave and inputWaveDirection as
     * WaveDirct.
     */
    private short inputWaveDirection = 1;
    private short outputWaveDirection = 1;

    /**
     * The defaults form three bands, each symmetric around zero, widening from start (±5000) to
     * end (±10000) to data (±15000). All fit in a signed 16-bit PCM sample.
     */
    private short startLowThreshold = -5000;
    private short startHighThreshold = 5000;
    private short endLowThreshold = -10000;
    private short endHighThreshold = 10000;

    private short dataLowThreshold = -15000;
    private short dataHighThreshold = 15000;

    /**
     * The default window is 2 to 8. The setters accept any short, so keeping min at or below max
     * is up to the caller.
     */
    private short minSampleCount = 2;
    private short maxSampleCount = 8;
    private short preambleFactor = 2;

    /**
     * Unlike the tuning values above, the accessors for these four fields are not synchronized.
     */
    private short volumeLevelAdjust = 0;
    private short forceHeadsetPlug = 0;
    private short useVoiceRecognition = 0;
    /**
     * The setter stores whatever byte pattern it is given.
     */
    private byte shuttleChannel = 0x30;


    /**
     * Only the device identity is set; every tuning value keeps its field default until a setter
     * changes it.
     */
    public ConfigParameter(String manufacturer, String model) {
        super();
        this.manufacturer = manufacturer;
        this.model = model;
    }

    public void setManufacturer(String manufacturerArg) {
        this.manufacturer = manufacturerArg;
    }

    public void setModel(String argModel) {
        this.model = argModel;
    }

    public String getModel() {
        return model;
    }

    /**
     * Synchronizing on this instance makes a value written by one thread visible to a later
     * synchronized read on another.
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

    public synchronized void setAudioRecordBufferSize(int audioRecordBufferSize) {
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

    public synchronized void setInputWaveDirection(short inputWaveDirection) {
        this.inputWaveDirection = inputWaveDirection;
    }

    public synchronized short getOutputWaveDirection() {
        return outputWaveDirection;
    }

    public synchronized void setOutputWaveDirection(short outputWaveDirection) {
        this.outputWaveDirection = outputWaveDirection;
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

    public byte getShuttleChannel() {
        return shuttleChannel;
    }

    public void setShuttleChannel(byte channelBitPattern) {
        this.shuttleChannel = channelBitPattern;
    }

    public short getForceHeadsetPlug() {
        return forceHeadsetPlug;
    }

    public void setForceHeadsetPlug(short forceHeadsetPlug) {
        this.forceHeadsetPlug = forceHeadsetPlug;
    }

    public short getUseVoiceRecognition() {
        return useVoiceRecognition;
    }

    public void setUseVoiceRecognition(short useVOICE_RECOGNIZITION) {
        this.useVoiceRecognition = useVOICE_RECOGNIZITION;
    }

    public short getVolumeLevelAdjust() {
        return volumeLevelAdjust;
    }

    public void setVolumeLevelAdjust(short volumeLevelAdjust) {
        this.volumeLevelAdjust = volumeLevelAdjust;
    }

    @Override
    public String toString() {
        // The multi-line log dump leaves out manufacturer, model, shuttleChannel, forceHeadsetPlug
        // and useVoiceRecognition.
        StringBuffer sb = new StringBuffer();
        sb.append("outputFrequency [" + this.outputFrequency + "]" + "\n");
        sb.append("inputFrequency  [" + this.inputFrequency + "]" + "\n");
        sb.append("baudRate        [" + this.baudRate + "]" + "\n");

        sb.append("audioRecordBufferSize [" + this.audioRecordBufferSize + "]" + "\n");
        sb.append("readBufferSize        [" + this.readBufferSize + "]" + "\n");
        sb.append("amplitudeBase       [" + this.amplitudeBase + "]" + "\n");

        sb.append("inputWaveDirection  [" + this.inputWaveDirection + "]" + "\n");
        sb.append("outputWaveDirection [" + this.outputWaveDirection + "]" + "\n");

        sb.append("startLowThreshold   [" + this.startLowThreshold + "]" + "\n");
        sb.append("startHighThreshold  [" + this.startHighThreshold + "]" + "\n");
        sb.append("endLowThreshold     [" + this.endLowThreshold + "]" + "\n");
        sb.append("endHighThreshold    [" + this.endHighThreshold + "]" + "\n");

        sb.append("dataLowThreshold    [" + this.dataLowThreshold + "]" + "\n");
        sb.append("dataHighThreshold [" + this.dataHighThreshold + "]" + "\n");

        sb.append("minSampleCount  [" + this.minSampleCount + "]" + "\n");
        sb.append("maxSampleCount  [" + this.maxSampleCount + "]" + "\n");
        sb.append("preambleFactor  [" + this.preambleFactor + "]" + "\n");

        sb.append("volumeLevelAdjust [" + this.volumeLevelAdjust + "]" + "\n");

        return sb.toString();
    }

    /**
     * A short progress text with just five values: baud rate, both frequencies and both buffer
     * sizes.
     */
    public String getTestingMessage() {
        StringBuffer sb = new StringBuffer();

        sb.append("Currently testing ..." + "\n");

        sb.append("\tbaudRate              :" + "\t" + this.baudRate + "\n");
        sb.append("\toutputFrequency       :" + "\t" + this.outputFrequency + "\n");
        sb.append("\tinputFrequency        :" + "\t" + this.inputFrequency + "\n");
        sb.append("\taudioRecordBufferSize :" + "\t" + this.audioRecordBufferSize + "\n");
        sb.append("\treadBufferSize        :" + "\t" + this.readBufferSize + "\n");

        return sb.toString();
    }

    public String toXMLString() {
        String endOfLine = "\n";
        StringBuffer sb = new StringBuffer();

        // The model attribute comes from Build.MODEL with spaces removed, not from the model
        // field, so setModel does not affect it. For example, a Build.MODEL of "Phone X 2" gives
        // model='PhoneX2'.
        sb.append("<autoConfigResult manufacturer='" + this.manufacturer + "' model='"
                + Build.MODEL.replace(" ", "") + "'>" + endOfLine);
        sb.append("<directionOutputWave>" + this.outputWaveDirection + "</directionOutputWave>"
                + endOfLine);
        sb.append("<InputFreq>" + this.inputFrequency + "</InputFreq>" + endOfLine);
        sb.append("<OutputFreq>" + this.outputFrequency + "</OutputFreq>" + endOfLine);
        // Tag names do not follow the field names: WaveDirct carries inputWaveDirection,
        // RecBuffSize carries readBufferSize and ReadRecBuffSize carries audioRecordBufferSize.
        sb.append("<WaveDirct>" + this.inputWaveDirection + "</WaveDirct>" + endOfLine);
        sb.append("<RecBuffSize>" + this.readBufferSize + "</RecBuffSize>" + endOfLine);
        sb.append("<ReadRecBuffSize>" + this.audioRecordBufferSize + "</ReadRecBuffSize>"
                + endOfLine);
        // _Low and _High hold the start thresholds, and __Low and __High hold the end thresholds.
        sb.append("<_Low>" + this.startLowThreshold + "</_Low>" + endOfLine);
        sb.append("<_High>" + this.startHighThreshold + "</_High>" + endOfLine);
        sb.append("<__Low>" + this.endLowThreshold + "</__Low>" + endOfLine);
        sb.append("<__High>" + this.endHighThreshold + "</__High>" + endOfLine);
        // highThreshold and lowThreshold carry the data band, high first.
        sb.append("<highThreshold>" + this.dataHighThreshold + "</highThreshold>" + endOfLine);
        sb.append("<lowThreshold>" + this.dataLowThreshold + "</lowThreshold>" + endOfLine);
        sb.append("<device_Apm_Base>" + this.amplitudeBase + "</device_Apm_Base>" + endOfLine);
        sb.append("<min>" + this.minSampleCount + "</min>" + endOfLine);
        sb.append("<max>" + this.maxSampleCount + "</max>" + endOfLine);
        sb.append("<baudRate>" + this.baudRate + "</baudRate>" + endOfLine);
        sb.append("<preAmbleFactor>" + this.preambleFactor + "</preAmbleFactor>" + endOfLine);
        // Concatenating a byte prints its signed decimal value, so any pattern above 0x7F appears
        // as a negative number.
        sb.append("<shuttle_channel>" + this.shuttleChannel + "</shuttle_channel>" + endOfLine);
        sb.append("<useVoiceRecognition>" + this.useVoiceRecognition + "</useVoiceRecognition>"
                + endOfLine);
        sb.append("<force_headset_plug>" + this.forceHeadsetPlug + "</force_headset_plug>"
                + endOfLine);
        sb.append("<volumeLevelAdjust>" + this.volumeLevelAdjust + "</volumeLevelAdjust>"
                + endOfLine);
        sb.append("</autoConfigResult>" + endOfLine);

        return sb.toString();
    }

}
