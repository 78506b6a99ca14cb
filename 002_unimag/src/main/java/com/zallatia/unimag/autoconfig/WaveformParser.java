package com.zallatia.unimag.autoconfig;

import com.zallatia.unimag.parser.PreambleParser;
import com.zallatia.unimag.util.DataUtil;
import com.zallatia.unimag.util.FileUtil;
import com.zallatia.unimag.util.Log;
import com.zallatia.unimag.util.SaveWorker;

import java.util.AbstractQueue;
import java.util.BitSet;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Collects recorded chunks and decodes them, trying each amplitude base until the decoded bytes
 * start with "IDTSPPMSR".
 */
public class WaveformParser {

	public static final String LOG_TAG = "AutoConfig";
	public static final double START_RATIO = 0.6;
	public static final double END_RATIO = 0.3;

	public static final double amplitudeVariance = 0.4;
	public static final double sampleCountVariance = 0.6;

	private String manufacturer = "Unknown Manufacturer";
	private String model = "Unknown Model";

	private ConfigHelper configHelper;
	
	// save sample data
	private boolean saveWaveformData = false;
	private boolean saveWaveSampleData = false;
	private SaveWorker saveWorker;
	private boolean saveWorkerStarted = false;
	private AbstractQueue<byte[]> byteArrayQueue = new ConcurrentLinkedQueue<byte[]>();
	
	public WaveformParser(String manufacturer, String model, ConfigHelper configHelper) throws InvalidParameterException {

		this.manufacturer = manufacturer;
		this.model = model;

		if(configHelper == null){
			throw new InvalidParameterException("ConfigParamter can not be null");
		}
		this.configHelper = configHelper;
	}

	/**
	 * Every non-null chunk is queued. The optional save worker is created on first use and started
	 * only once.
	 */
	public void addByteArray(byte[] byteArray, int frequency, int audioRecordBufferSize, int readBufferSize) {

		if (byteArray == null) {
			return;
		}
		
		byteArrayQueue.add(byteArray);
		
		if (FileUtil.isSDCardPresent()) {
			if(saveWaveformData || saveWaveSampleData) {
				if (saveWorker == null) {
					saveWorker = new SaveWorker(manufacturer, model);
				}
				saveWorker.addByteArray(byteArray, frequency, audioRecordBufferSize, readBufferSize, configHelper.getCurrentOutputFrequency(), configHelper.getCurrentBaudRate());
				if (!saveWorkerStarted) {
					saveWorker.start();
					saveWorkerStarted = true;
				}
			}
		}
	}
	
	public boolean parseData() throws ConfigRetryException, InvalidDataException, InvalidParameterException, ConfigMinorAdjustmentException {
		
		// Chunks are joined in queue order into one buffer, then the queue is cleared.
		Object[] objectArray = byteArrayQueue.toArray();
		byte[][] readArray = new byte[objectArray.length][];
		int totalSize = 0;
		for(int i=0;i<objectArray.length;i++){
			readArray[i] = (byte[])objectArray[i];
			totalSize += readArray[i].length;
		}
		
		byte[] byteArray = new byte[totalSize];
		int savedSize = 0;
		for (int i=0; i < readArray.length; i++){
			byte[] thisArray = readArray[i];
			System.arraycopy(thisArray, 0, byteArray, savedSize, thisArray.length);
			savedSize += thisArray.length;
			
			thisArray = null;
		}

		byteArrayQueue.clear();
		
		// No data returns false instead of throwing ConfigRetryException.
		if (byteArray.length <= 0) {
			Log.w(LOG_TAG, "No data was read from the recorder thread.");
			return false;
		}

		Log.d(LOG_TAG, "Detecting preamble for the array size [" + byteArray.length + "]");
		
		short samples[] = DataUtil.covertByteArrayToShortArray(byteArray);
		DataDecoder dataDecoder = null;
		
		int dataStartPosition = 0;
		int amplitudeBase = 0;
		
		while ((amplitudeBase = configHelper.getNextAmplitudeBase()) !=0) {
			Log.d(LOG_TAG, "Trying amplitude base [" + amplitudeBase + "]");
			
			ConfigParameter configParameter = configHelper.getCurrentConfigParameter();
			
			// Worked numbers: base 30000 with variance 0.4 gives rangeLow 18000 and rangeHigh
			// 42000. That makes data thresholds ±18000, start ±10800 and end ±5400.
			int rangeLow = (int) (amplitudeBase * (1-amplitudeVariance));
			int rangeHigh = (int) (amplitudeBase * (1+amplitudeVariance));
			
			short dataLowThreshold = (short)-rangeLow;
			short dataHighThreshold = (short)rangeLow;

			short startLowThreshold = (short) (dataLowThreshold * START_RATIO);
			short startHighThreshold = (short) (dataHighThreshold * START_RATIO);

			short endLowThreshold = (short) (dataLowThreshold*END_RATIO);
			short endHighThreshold = (short) (dataHighThreshold*END_RATIO);
			
			// Example: 48000 Hz over 9600 baud gives 5, so max is (short)8.0 = 8. With a zero rate
			// or frequency both stay 0. min is always 0.
			int idealSampleCount = 0;
			if (configParameter.getBaudRate() != 0 && configParameter.getInputFrequency() != 0) {
				idealSampleCount = configParameter.getInputFrequency() / configParameter.getBaudRate();
			}

			short minSampleCount = (short)0;
			short maxSampleCount = (short)(idealSampleCount * (1+sampleCountVariance));

			configParameter.setStartLowThreshold(startLowThreshold);
			configParameter.setStartHighThreshold(startHighThreshold);
			configParameter.setEndLowThreshold(endLowThreshold);
			configParameter.setEndHighThreshold(endHighThreshold);
			configParameter.setDataLowThreshold(dataLowThreshold);
			configParameter.setDataHighThreshold(dataHighThreshold);
			configParameter.setMinSampleCount(minSampleCount);
			configParameter.setMaxSampleCount(maxSampleCount);
			
			PreambleParser preambleParser = new PreambleParser(configParameter);
			dataStartPosition = preambleParser.findPreamble(samples);
			
			// A position of 0 counts as not found.
			if (dataStartPosition > 0) {	
				Log.i(LOG_TAG, "===> FOUND PREAMBLE");
				Log.d(LOG_TAG, "Data Start Position = "+dataStartPosition);
	
				dataDecoder = new DataDecoder(configParameter);
				BitSet dataBits = null;
				
				byte[] dataByteArray=null;
				// A ConfigMinorAdjustmentException from the decoder moves on to the next amplitude
				// base, as does a null or empty result.
				try {
					dataByteArray = dataDecoder.parseData(samples, dataStartPosition);
				} catch (ConfigMinorAdjustmentException cmae){
					// try the next amplitude base
					continue;
				}
				
				if (dataByteArray != null && dataByteArray.length > 0) {
					
					Log.d(LOG_TAG, "Byte Array:\n" + DataUtil.printByte(dataByteArray, 8));
					
					Log.i(LOG_TAG, "Config Parameter:\n" + configParameter);
					// new String(byte[]) decodes with the platform default charset.
					String dataBuildString=new String(dataByteArray);
					Log.w(LOG_TAG, "Real Data String:\n" + dataBuildString);
					if (!dataBuildString.startsWith("IDTSPPMSR")) {
						Log.w(LOG_TAG, "Real Data String is incorrect! Try the next amplitude value!");
						continue;
					}
					
					return true;
				}
			} // if (dataStartPosition > 0) {
		} // while ((amplitudeBase = configHelper.getNextAmplitudeBase()) !=0) {

		Log.i(LOG_TAG, "PREAMBLE NOT FOUND");
		// Thrown once every amplitude base has failed.
		throw new ConfigRetryException("InputFrequency");
	}
}
