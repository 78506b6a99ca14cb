/*
 * Collects recorded audio chunks in a concurrent queue and decodes them into bytes to check
 * whether a reader response beginning with the literal prefix "IDTSPPMSR" was captured.
 * addByteArray queues each chunk and, when an SD card is present and saving is enabled, passes it
 * to a SaveWorker that is created on first use and started once. parseDataSDK and parseData each
 * drain a snapshot of the queue into one byte array and convert it to short samples. parseDataSDK
 * decodes through wavParser, configured from the StructConfigParameters given to
 * setStructConfigParameters. parseData decodes through PreambleParser and DataDecoder, either
 * sweeping amplitude bases from a ConfigHelper or making one attempt with a fixed ConfigParameter,
 * and throws ConfigRetryException when that yields no accepted result.
 */
package com.zallatia.unimag.autoconfig;

import IDTech.MSR.XMLManager.StructConfigParameters;
import IDTech.MSR.uniMag.WaveformAnalyze;
import IDTech.MSR.uniMag.wavParser;

import com.zallatia.unimag.parser.PreambleParser;
import com.zallatia.unimag.util.DataUtil;
import com.zallatia.unimag.util.FileUtil;
import com.zallatia.unimag.util.Log;
import com.zallatia.unimag.util.SaveWorker;

import java.util.AbstractQueue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class WaveformParser {
	public static final String LOG_TAG = "AutoConfig";
	private String _manufacturer = "Unknown Manufacturer";
	private String _model = "Unknown Model";
	private ConfigHelper _configHelper = null;
	/**
	 * Scales an amplitude base into the data thresholds in parseData, e.g. base 10000 gives -6000
	 * and 6000; the 1.6 factor for the maximum sample count is a separate literal.
	 */
	public static final double sampleCountVariance = .6;
	/**
	 * Defaults to true, so chunks are saved unless setEnableSaveLog(false) is called first; the
	 * worker reads this flag only when it is created.
	 */
	private boolean _saveWaveformData = true;
	private boolean _saveWaveSampleData = false;
	private SaveWorker _saveWorker;
	/**
	 * Guards the start call so the worker thread is started only once, however many chunks arrive.
	 */
	private boolean _saveWorkerStarted = false;
	private ConfigParameter _configParameter = null;
	
	/**
	 * Must be set before parseDataSDK runs, which reads every wavParser setting from it without a
	 * null check.
	 */
	private StructConfigParameters _myConfigParams = null;
	
	// recorded audio chunks waiting to be parsed
	private AbstractQueue<byte[]> _byteArrayQueue = new ConcurrentLinkedQueue<byte[]>();
	
	
	/**
	 * With a helper, parseData sweeps the helper's amplitude bases and addByteArray takes output
	 * frequency and baud rate from the helper's current values.
	 */
	public WaveformParser(String manufacturer, String model, ConfigHelper configHelper) throws InvalidParameterException {
		_manufacturer = manufacturer;
		_model = model;
		if (configHelper == null) {
			throw new InvalidParameterException("ConfigParamter can not be null");
		}
		_configHelper = configHelper;
	}
	
	/**
	 * No null check here, yet addByteArray (when saving) and parseData's single-attempt branch
	 * both dereference this parameter.
	 */
	public WaveformParser(String manufacturer, String model, ConfigParameter newConfigParameter) throws InvalidParameterException {
		_manufacturer = manufacturer;
		_model = model;
		_configHelper = null;
		this._configParameter = newConfigParameter;
	}
	
	
	/**
	 * set enable save log
	 * @param saveLog set to true to enable save log
	 */
	public void setEnableSaveLog(boolean saveLog) {
		_saveWaveformData = saveLog;
	}
	
	public void setStructConfigParameters(StructConfigParameters myConfigParams){
		_myConfigParams = myConfigParams;
	}
	
	/**
	 * A null chunk is ignored; otherwise the array reference itself is queued and shared with the
	 * save worker.
	 */
	public void addByteArray(byte[] byteArray, int inputFrequency, int audioRecordBufferSize, int readBufferSize) {
		if (byteArray != null) {
			_byteArrayQueue.add(byteArray);
			/*
			 *  Save the recorded bytes
			 */
			if (FileUtil.isSDCardPresent() && (_saveWaveformData == true || _saveWaveSampleData == true)) {
				if (_saveWorker == null) {
					_saveWorker = new SaveWorker(_manufacturer, _model);
					_saveWorker.setEnableSaveLog(_saveWaveformData);
				}
				// The helper, when present, takes precedence over the fixed parameter for the
				// frequency and baud rate saved with the chunk.
				if (_configHelper != null) {
					_saveWorker.addByteArray(byteArray, inputFrequency, audioRecordBufferSize, readBufferSize, _configHelper.getCurrentOutputFrequency(), _configHelper.getCurrentBaudRate());
				} else {
					_saveWorker.addByteArray(byteArray, inputFrequency, audioRecordBufferSize, readBufferSize, _configParameter.getOutputFrequency(), _configParameter.getBaudRate());
				}
				if (_saveWorkerStarted == false) {
					_saveWorker.start();
					_saveWorkerStarted = true;
				}
			}
		}
	}
	
	public boolean parseDataSDK() throws ConfigRetryException,
			InvalidDataException, InvalidParameterException, ConfigMinorAdjustmentException {

		// Works on a snapshot; chunks added during parsing are left for the next call.
		Object[] objectArray = _byteArrayQueue.toArray();
		byte[][] readArray = new byte[objectArray.length][];
		int totalSize = 0;
		for (int i = 0; i < objectArray.length; i++) {
			readArray[i] = (byte[])objectArray[i];
			// Total of the snapshot's chunk lengths, e.g. chunks of 4096 and 2048 bytes give 6144.
			totalSize += readArray[i].length;
		}
		
		byte[] byteArray = new byte[totalSize];
		int savedSize = 0;
		for (int i = 0; i < readArray.length; i++) {
			System.arraycopy(readArray[i], 0, byteArray, savedSize, readArray[i].length);
			savedSize = savedSize + readArray[i].length;
			readArray[i] = null;
		}

		// Removing the chunks taken means the next parse sees only audio recorded after them.
		for (int i = 0; i < objectArray.length; i++)
			_byteArrayQueue.poll();

		// Reached when the queue was empty or held only zero-length chunks; no decoding is
		// attempted.
		if (byteArray.length <= 0) {
			Log.w(LOG_TAG, "No data was read from the recorder thread.");
			return false;
		}

		/*
		 * Parse the recorded bytes into preamble and data
		 */
		Log.d(LOG_TAG, "Detecting preamble for the array size [" + byteArray.length + "]");
		short[] shortArray = DataUtil.covertByteArrayToShortArray(byteArray);
		wavParser myWavParser = new wavParser();
		// The input frequency serves as both the audio frequency and, below, the sample rate.
		myWavParser.setFrequenceAudio(_myConfigParams.getFrequenceInput());
		myWavParser.setParserSwitch(_myConfigParams.getWaveDirection());
		myWavParser.sethighThreshold(_myConfigParams.gethighThreshold());
		myWavParser.setlowThreshold(_myConfigParams.getlowThreshold());
		myWavParser.setMin(_myConfigParams.getMin());
		myWavParser.setMax(_myConfigParams.getMax());
		myWavParser.setSampleRate(_myConfigParams.getFrequenceInput());
		myWavParser.setBaudRate(_myConfigParams.getBaudRate());
		myWavParser.setPreAmbleFactor(_myConfigParams.getPreAmbleFactor());
		
		
		
		byte[] dataByteArray = myWavParser.wavDataParser(shortArray, shortArray.length);
		
		if (dataByteArray != null && dataByteArray.length > 0) {
			/*
			 * Got some data
			 */
			Log.d(LOG_TAG, "Byte Array:\n" + DataUtil.printByte(dataByteArray, 8));
			Log.i(LOG_TAG, "Config Parameter:\n" + _configParameter);
			
			String powerUpString = new String(dataByteArray);
			Log.w(LOG_TAG, "Real Data String:\n" + powerUpString);

			// Any decoded text starting with the prefix makes this return true; null, empty or
			// other text falls through to false.
			if (powerUpString.startsWith("IDTSPPMSR")) {
				
				Log.w(LOG_TAG, "Real Data String is incorrect! Try the next amplitude value!");
				return true; 
			}	
		}
		
		

		return false;
	}
	
	public boolean parseData() throws ConfigRetryException,
			InvalidDataException, InvalidParameterException, ConfigMinorAdjustmentException {

		Object[] objectArray = _byteArrayQueue.toArray();
		byte[][] readArray = new byte[objectArray.length][];
		int totalSize = 0;
		for (int i = 0; i < objectArray.length; i++) {
			readArray[i] = (byte[])objectArray[i];
			totalSize += readArray[i].length;
		}
		
		byte[] byteArray = new byte[totalSize];
		int savedSize = 0;
		for (int i = 0; i < readArray.length; i++) {
			System.arraycopy(readArray[i], 0, byteArray, savedSize, readArray[i].length);
			savedSize = savedSize + readArray[i].length;
			readArray[i] = null;
		}

		// Polling the snapshot's count from the head removes exactly the chunks copied, as long as
		// no other caller polls the queue.
		for (int i = 0; i < objectArray.length; i++)
			_byteArrayQueue.poll();

		if (byteArray.length <= 0) {
			Log.w(LOG_TAG, "No data was read from the recorder thread.");
			return false;
		}

		/*
		 * Parse the recorded bytes into preamble and data
		 */
		Log.d(LOG_TAG, "Detecting preamble for the array size [" + byteArray.length + "]");
		short[] shortArray = DataUtil.covertByteArrayToShortArray(byteArray);

		int dataStartPosition = 0;
		int amplitudeBase = 0;
		if (_configHelper != null) {
			// A base of 0 ends the sweep, leaving amplitudeBase at 0; only a break keeps it
			// non-zero, which the check after the loop turns into true.
			while((amplitudeBase = _configHelper.getNextAmplitudeBase()) != 0) {
				Log.d(LOG_TAG, "Trying amplitude base [" + amplitudeBase + "]");
	
				// Re-fetched on each attempt, so the threshold setters below write into whatever
				// object the helper currently returns.
				this._configParameter = _configHelper.getCurrentConfigParameter();
	
				// Base 10000 gives data thresholds -6000 and 6000; start and end thresholds scale
				// these by the PreambleDetector ratios. Bases above 54613 exceed short range and
				// wrap when cast.
				short dataLowThreshold = (short)-((int)(amplitudeBase * sampleCountVariance));
				short dataHighThreshold = (short)(int)(amplitudeBase * sampleCountVariance);
				short startLowThreshold = (short)(dataLowThreshold * PreambleDetector.START_RATIO);
				short startHighThreshold = (short)(dataHighThreshold * PreambleDetector.START_RATIO);
				short endLowThreshold = (short)(dataLowThreshold * PreambleDetector.END_RATIO);
				short endHighThreshold = (short)(dataHighThreshold * PreambleDetector.END_RATIO);
				int idealSampleCount = 0;
				// Integer division, e.g. 44100 / 2400 = 18, so the max sample count is (short)(18
				// * 1.6) = 28; a zero baud rate or frequency leaves both at 0.
				if (_configParameter.getBaudRate() != 0	&& _configParameter.getInputFrequency() != 0) {
					idealSampleCount = _configParameter.getInputFrequency()	/ _configParameter.getBaudRate();
				}
				short minSampleCount = 0;
				short maxSampleCount = (short) (idealSampleCount * 1.6);
	
				_configParameter.setStartLowThreshold(startLowThreshold);
				_configParameter.setStartHighThreshold(startHighThreshold);
				_configParameter.setEndLowThreshold(endLowThreshold);
				_configParameter.setEndHighThreshold(endHighThreshold);
				_configParameter.setDataLowThreshold(dataLowThreshold);
				_configParameter.setDataHighThreshold(dataHighThreshold);
				_configParameter.setMinSampleCount(minSampleCount);
				_configParameter.setMaxSampleCount(maxSampleCount);
	
				PreambleParser preambleParser = new PreambleParser(_configParameter);
				// Only a position greater than 0 counts as a found preamble.
				if ((dataStartPosition = preambleParser.findPreamble(shortArray)) > 0) {
					/*
					 * Got a preamble
					 */
					Log.i(LOG_TAG, "===> FOUND PREAMBLE");
					Log.d(LOG_TAG, "Data Start Position = " + dataStartPosition);
					
					DataDecoder decoder = new DataDecoder(_configParameter);
					byte[] dataByteArray = null;
					
					//for waveform analyze
					try {
						int startPosition = dataStartPosition;
						int dataLength = 0;
						// Looks for the first run of ten samples all strictly inside one tenth of
						// the data thresholds, e.g. (-600, 600) for ±6000; the bound keeps i + 9
						// in range.
						for (int i = dataStartPosition; i < shortArray.length - 10; i++) {
							if ((shortArray[i] > _configParameter.getDataLowThreshold() / 10 && shortArray[i + 1] > _configParameter.getDataLowThreshold() / 10 
									&& shortArray[i + 2] > _configParameter.getDataLowThreshold() / 10	&& shortArray[i + 3] > _configParameter.getDataLowThreshold() / 10
									&& shortArray[i + 4] > _configParameter.getDataLowThreshold() / 10	&& shortArray[i + 5] > _configParameter.getDataLowThreshold() / 10
									&& shortArray[i + 6] > _configParameter.getDataLowThreshold() / 10	&& shortArray[i + 7] > _configParameter.getDataLowThreshold() / 10
									&& shortArray[i + 8] > _configParameter.getDataLowThreshold() / 10	&& shortArray[i + 9] > _configParameter.getDataLowThreshold() / 10)
									&& (shortArray[i] < _configParameter.getDataHighThreshold() / 10 && shortArray[i + 1] < _configParameter.getDataHighThreshold() / 10
									&& shortArray[i + 2] < _configParameter.getDataHighThreshold() / 10	&& shortArray[i + 3] < _configParameter.getDataHighThreshold() / 10
									&& shortArray[i + 4] < _configParameter.getDataHighThreshold() / 10	&& shortArray[i + 5] < _configParameter.getDataHighThreshold() / 10
									&& shortArray[i + 6] < _configParameter.getDataHighThreshold() / 10	&& shortArray[i + 7] < _configParameter.getDataHighThreshold() / 10
									&& shortArray[i + 8] < _configParameter.getDataHighThreshold() / 10	&& shortArray[i + 9] < _configParameter.getDataHighThreshold() / 10)) {
								// Counts samples from the data start to the quiet run; a quiet run
								// right at the start gives 0, so no waveform is stored.
								dataLength = i - dataStartPosition;
								break;
							}
						}
						if (dataLength > 0) {
							short[] realData = new short[dataLength];
							for (int i = 0; i < dataLength; i++) {
								realData[i] = shortArray[startPosition + i];
							}
							// Stored only when a quiet run was found; decoding below runs either
							// way from the preamble position.
							WaveformAnalyze.setWaveformData(realData);
						}
						
						dataByteArray = decoder.parseData(shortArray, dataStartPosition);
					} catch(ConfigMinorAdjustmentException cmae) {
						// A minor-adjustment failure moves straight to the next amplitude base.
						continue;
					}
					
					
					if (dataByteArray != null && dataByteArray.length > 0) {
						/*
						 * Got some data
						 */
						Log.d(LOG_TAG, "Byte Array:\n" + DataUtil.printByte(dataByteArray, 8));
						Log.i(LOG_TAG, "Config Parameter:\n" + _configParameter);
						
						String powerUpString = new String(dataByteArray);
						Log.w(LOG_TAG, "Real Data String:\n" + powerUpString);
	
						if (powerUpString.startsWith("IDTSPPMSR")) {
							// A prefix match is the only way to leave the sweep early, which keeps
							// amplitudeBase non-zero.
							break;
						}
						Log.w(LOG_TAG, "Real Data String is incorrect! Try the next amplitude value!");
						// A wrong string, like empty decoded data, continues the sweep with the
						// next base.
						continue;
					}
				}
			}
			if (amplitudeBase != 0) {
				return true;
			}
		} else {
			// Single attempt with the parameter's own base and thresholds; nothing is recomputed
			// here.
			amplitudeBase = _configParameter.getAmplitudeBase();
			Log.d(LOG_TAG, "Trying amplitude base [" + amplitudeBase + "]");
			
			PreambleParser preambleParser = new PreambleParser(_configParameter);
			// Uses the findPreamble overload taking a boolean, unlike the sweep branch.
			if ((dataStartPosition = preambleParser.findPreamble(true, shortArray)) > 0) {
				/*
				 * Got a preamble
				 */
				Log.i(LOG_TAG, "===> FOUND PREAMBLE");
				Log.d(LOG_TAG, "Data Start Position = " + dataStartPosition);
				
				DataDecoder decoder = new DataDecoder(_configParameter);
				byte[] dataByteArray = null;
				
				//for waveform analyze
				try {
					int startPosition = dataStartPosition;
					int dataLength = 0;
					for (int i = dataStartPosition; i < shortArray.length - 10; i++) {
						if ((shortArray[i] > _configParameter.getDataLowThreshold() / 10 && shortArray[i + 1] > _configParameter.getDataLowThreshold() / 10 
								&& shortArray[i + 2] > _configParameter.getDataLowThreshold() / 10	&& shortArray[i + 3] > _configParameter.getDataLowThreshold() / 10
								&& shortArray[i + 4] > _configParameter.getDataLowThreshold() / 10	&& shortArray[i + 5] > _configParameter.getDataLowThreshold() / 10
								&& shortArray[i + 6] > _configParameter.getDataLowThreshold() / 10	&& shortArray[i + 7] > _configParameter.getDataLowThreshold() / 10
								&& shortArray[i + 8] > _configParameter.getDataLowThreshold() / 10	&& shortArray[i + 9] > _configParameter.getDataLowThreshold() / 10)
								&& (shortArray[i] < _configParameter.getDataHighThreshold() / 10 && shortArray[i + 1] < _configParameter.getDataHighThreshold() / 10
								&& shortArray[i + 2] < _configParameter.getDataHighThreshold() / 10	&& shortArray[i + 3] < _configParameter.getDataHighThreshold() / 10
								&& shortArray[i + 4] < _configParameter.getDataHighThreshold() / 10	&& shortArray[i + 5] < _configParameter.getDataHighThreshold() / 10
								&& shortArray[i + 6] < _configParameter.getDataHighThreshold() / 10	&& shortArray[i + 7] < _configParameter.getDataHighThreshold() / 10
								&& shortArray[i + 8] < _configParameter.getDataHighThreshold() / 10	&& shortArray[i + 9] < _configParameter.getDataHighThreshold() / 10)) {
							dataLength = i - dataStartPosition;
							break;
						}
					}
					if (dataLength > 0) {
						short[] realData = new short[dataLength];
						for (int i = 0; i < dataLength; i++) {
							realData[i] = shortArray[startPosition + i];
						}
						WaveformAnalyze.setWaveformData(realData);
					}
					
					// If this throws the minor-adjustment exception, the empty catch leaves
					// dataByteArray null, so the call ends in ConfigRetryException.
					dataByteArray = decoder.parseData(shortArray, dataStartPosition);
				} catch(ConfigMinorAdjustmentException cmae) {
					
				}
				
				
				if (dataByteArray != null && dataByteArray.length > 0) {
					/*
					 * Got some data
					 */
					Log.d(LOG_TAG, "Byte Array:\n" + DataUtil.printByte(dataByteArray, 8));
					Log.i(LOG_TAG, "Config Parameter:\n" + _configParameter);
					
					String powerUpString = new String(dataByteArray);
					Log.w(LOG_TAG, "Real Data String:\n" + powerUpString);

					// In this branch any non-empty decoded data returns true; a prefix mismatch is
					// only logged.
					if (!powerUpString.startsWith("IDTSPPMSR")) {
						Log.w(LOG_TAG, "Real Data String is incorrect! Try the next amplitude value!");
					}
					return true;
				}
			}
		}
		Log.i(LOG_TAG, "PREAMBLE NOT FOUND");
		// Reached when no preamble is found, decoding yields nothing, or the helper's bases run
		// out without a prefix match.
		throw new ConfigRetryException("InputFrequency");
	}

}
