/*
 * Holds one phone profile as plain mutable fields whose defaults (32000 Hz in, 48000 Hz out, 9600
 * baud) stay until the XML loader or the app overwrites them. Only the reader-type support table
 * has logic. It is sized by ReaderType and indexed by ordinal. setSupportStatuses copies into a
 * fresh array, and querySupportStatus resolves unset and combined types. clone gives the copy its
 * own table.
 */
package IDTech.MSR.XMLManager;

import IDTech.MSR.uniMag.uniMagReader;

/**
 * One phone profile: the audio settings the reader path plays, records and decodes with, and
 * which reader types the profile supports. Filled from the XML file, from an auto-config result
 * or by the app itself (connectWithProfile).
 */
public class StructConfigParameters implements Cloneable {
	private String modelNumber = null;
	private int iInputFreq = 32000;
	private int iOutputFreq = 48000;
	/**
	 * Bytes per read; 0 makes DataRetrieve derive the read size from the device minimum buffer.
	 */
	private int iRecordBufferSize = 0;
	/**
	 * Recorder buffer in bytes; 0 makes DataRetrieve use sixteen times the device minimum.
	 */
	private int iRecordReadBufferSize = 0;
	private int iWaveDirection = 0;
	private short highThreshold = 0;
	private short lowThreshold = 0;
	private short min = 0;
	private short max = 0;
	private int baudRate = 9600;
	private short preAmbleFactor = 10;
	private short directionOutputWave = 0;
	private String versionToTestOtherDirection = null;
	private short powerupWhenSwipe = 0;
	private short powerupLastBeforeCMD = 200;
	private byte shuttleChannel = 0x30;
	private short forceHeadsetPlug = 0;
	private short useVoiceRecognition = 0;
	private short volumeLevelAdjust = 0;
	/**
	 * One slot per ReaderType in ordinal order; a null slot reads as UNSUPPORTED through
	 * querySupportStatus.
	 */
	private uniMagReader.SupportStatus[] supportStatuses = new uniMagReader.SupportStatus[uniMagReader.ReaderType.values().length];

	public String getModelNumber() {
		return modelNumber;
	}

	public void setModelNumber(String modelNumber) {
		this.modelNumber = modelNumber;
	}

	public int getFrequenceInput() {
		return iInputFreq;
	}

	public void setFrequenceInput(int freq) {
		this.iInputFreq = freq;
	}

	public int getFrequenceOutput() {
		return iOutputFreq;
	}

	public void setFrequenceOutput(int freq) {
		this.iOutputFreq = freq;
	}

	public int getRecordBufferSize() {
		return iRecordBufferSize;
	}

	public void setRecordBufferSize(int size) {
		this.iRecordBufferSize = size;
	}

	public int getRecordReadBufferSize() {
		return iRecordReadBufferSize;
	}

	public void setRecordReadBufferSize(int size) {
		this.iRecordReadBufferSize = size;
	}

	public int getWaveDirection() {
		return iWaveDirection;
	}

	public void setWaveDirection(int direction) {
		this.iWaveDirection = direction;
	}

	public short gethighThreshold() {
		return highThreshold;
	}

	public void sethighThreshold(short value) {
		this.highThreshold = value;
	}

	public short getlowThreshold() {
		return lowThreshold;
	}

	public void setlowThreshold(short value) {
		this.lowThreshold = value;
	}

	public short getMin() {
		return min;
	}

	public void setMin(short value) {
		this.min = value;
	}

	public short getMax() {
		return max;
	}

	public void setMax(short value) {
		this.max = value;
	}

	public int getBaudRate() {
		return baudRate;
	}

	public void setBaudRate(int baudRate) {
		this.baudRate = baudRate;
	}

	public short getPreAmbleFactor() {
		return preAmbleFactor;
	}

	public void setPreAmbleFactor(short value) {
		this.preAmbleFactor = value;
	}

	public short getDirectionOutputWave() {
		return directionOutputWave;
	}

	public void setDirectionOutputWave(short direction) {
		this.directionOutputWave = direction;
	}

	public String getVersionToTestOtherDirection() {
		return versionToTestOtherDirection;
	}

	public void setVersionToTestOtherDirection(String version) {
		this.versionToTestOtherDirection = version;
	}

	public short getPowerupWhenSwipe() {
		return powerupWhenSwipe;
	}

	public void setPowerupWhenSwipe(short value) {
		this.powerupWhenSwipe = value;
	}

	/** Length in ms of the lead-in tone played before a command. */
	public short getPowerupLastBeforeCMD() {
		return powerupLastBeforeCMD;
	}

	public void setPowerupLastBeforeCMD(short value) {
		this.powerupLastBeforeCMD = value;
	}

	public byte getShuttleChannel() {
		return shuttleChannel;
	}

	public void setShuttleChannel(byte channel) {
		this.shuttleChannel = channel;
	}

	public short getForceHeadsetPlug() {
		return forceHeadsetPlug;
	}

	public void setForceHeadsetPlug(short value) {
		this.forceHeadsetPlug = value;
	}

	public short getUseVoiceRecognition() {
		return useVoiceRecognition;
	}

	public void setUseVoiceRecognition(short value) {
		this.useVoiceRecognition = value;
	}

	public short getVolumeLevelAdjust() {
		return volumeLevelAdjust;
	}

	public void setVolumeLevelAdjust(short value) {
		this.volumeLevelAdjust = value;
	}

	/** Takes the support table indexed by ReaderType ordinal; null keeps every slot unknown. */
	public void setSupportStatuses(uniMagReader.SupportStatus[] statuses) {
		// A fresh array each call, so the caller's array is never kept. A longer input is cut to
		// the enum's length, and a shorter one leaves the remaining slots null, which reads as
		// UNSUPPORTED.
		this.supportStatuses = new uniMagReader.SupportStatus[uniMagReader.ReaderType.values().length];
		if (statuses != null)
			System.arraycopy(statuses, 0, this.supportStatuses, 0, Math.min(statuses.length, this.supportStatuses.length));
	}

	/**
	 * A slot the profile does not name is UNSUPPORTED. UM_OR_PRO, which the reader reports when it
	 * cannot tell a UM from a Pro, answers the status of UM and UM_PRO when they agree, otherwise
	 * MAYBE_SUPPORTED.
	 */
	public uniMagReader.SupportStatus querySupportStatus(uniMagReader.ReaderType readerType) {
		if (readerType == null)
			return null;
		if (readerType == uniMagReader.ReaderType.UM_OR_PRO) {
			uniMagReader.SupportStatus um = querySupportStatus(uniMagReader.ReaderType.UM);
			uniMagReader.SupportStatus pro = querySupportStatus(uniMagReader.ReaderType.UM_PRO);
			// If UM is SUPPORTED and UM_PRO is unset (UNSUPPORTED), the result is MAYBE_SUPPORTED;
			// if both are SUPPORTED, it is SUPPORTED.
			return um == pro ? um : uniMagReader.SupportStatus.MAYBE_SUPPORTED;
		}
		uniMagReader.SupportStatus status = supportStatuses[readerType.ordinal()];
		// UNKNOWN also ends here, so it is UNSUPPORTED unless the profile fills its slot.
		return status == null ? uniMagReader.SupportStatus.UNSUPPORTED : status;
	}

	@Override
	public StructConfigParameters clone() {
		try {
			StructConfigParameters copy = (StructConfigParameters) super.clone();
			// Object.clone copies only the array reference; cloning the array gives the copy a
			// table of its own.
			copy.supportStatuses = supportStatuses.clone();
			return copy;
		} catch (CloneNotSupportedException e) {
			// Cannot happen, because the class implements Cloneable.
			throw new AssertionError(e);
		}
	}
}
