package com.zallatia.unimag.autoconfig;

import java.util.AbstractQueue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Steps through parameter permutations like an odometer: output frequency, input frequency, audio
 * buffer factor, read buffer factor, amplitude. Refilling one level refills every level below it.
 * Baud rate has its own queue outside this chain.
 */
public class ConfigHelper {

	protected static int[] OUTPUT_FREQUENCY_LIST = {48000, 44100, 24000};
	private AbstractQueue<Integer> outputFrequencyQueue;
	
	protected static int[] INPUT_FREQUENCY_LIST = {48000, 44100, 32000, 24000, 22050};
	private AbstractQueue<Integer> inputFrequencyQueue;

	// Buffer for Audio Recorder
	protected static int[] AUDIO_BUFFER_FACTOR = {16};
	private AbstractQueue<Integer> audioBufferFactorQueue;
	
	protected static int[] READ_BUFFER_FACOR = {4};
	private AbstractQueue<Integer> readBufferFactorQueue;
	protected static int BUFFER_SIZE_UNIT = 1024;

	protected static int[] AMPLITUDE_SET = {30000, 25000, 20000, 15000, 10000, 8500, 5500, 3000};
	private AbstractQueue<Integer> amplitudeBaseQueue;
	

	protected static int[] BAUD_RATE_LIST = {9600, 4800, 2400};
	private AbstractQueue<Integer> baudRateQueue;
	
	private ConfigParameter currentConfigParameter;

	public ConfigHelper(String manufacturer, String model) {
		outputFrequencyQueue = new ConcurrentLinkedQueue<Integer>();
		inputFrequencyQueue = new ConcurrentLinkedQueue<Integer>();
		audioBufferFactorQueue = new ConcurrentLinkedQueue<Integer>();
		readBufferFactorQueue = new ConcurrentLinkedQueue<Integer>();
		amplitudeBaseQueue = new ConcurrentLinkedQueue<Integer>();
		baudRateQueue = new ConcurrentLinkedQueue<Integer>();

		currentConfigParameter = new ConfigParameter(manufacturer, model);

		populateOutputFrequencyQueue();
		populateInputFrequencyQueue();

		populateBaudRateQueue();

		// With the lists as shown, 3 * 5 * 3 * 1 * 1 * 8 = 360. Used only for progress.
		totalPermutationCount = BAUD_RATE_LIST.length * INPUT_FREQUENCY_LIST.length * OUTPUT_FREQUENCY_LIST.length * 
				AUDIO_BUFFER_FACTOR.length * READ_BUFFER_FACOR.length * AMPLITUDE_SET.length;
	}

	public int getAllPermutationCount() {
		return totalPermutationCount;
	}


	/**
	 * Same clamping as the profile list: 1..99 while counting, 0 when the total is zero.
	 */
	public int getCurrentExecutionPercent(){
		int percent = 0;
		if (totalPermutationCount != 0) {
			percent = currentPermutationPosition * 100 / totalPermutationCount ;
			if (percent == 0)
				percent = 1;
			else if (percent >= 100) {
				percent = 99;
			}
		}
		return percent;
	}

	/**
	 * Returns the shared static array. Changes by a caller affect every instance, and counts
	 * already computed are not updated.
	 */
	public int [] getOutputFrequencies() {
		return OUTPUT_FREQUENCY_LIST;
	}
	
	public int [] getIntputFrequencies() {
		return INPUT_FREQUENCY_LIST;
	}
	
	public int [] getBaudRates () {
		return BAUD_RATE_LIST;
	}
	
	private int totalPermutationCount;
	private	int currentPermutationPosition;
	
	private Integer currentOutputFrequency;

	public void populateOutputFrequencyQueue() {
		outputFrequencyQueue.clear();
		currentOutputFrequency = null;
		for (int i = 0; i < OUTPUT_FREQUENCY_LIST.length; i++) {
			outputFrequencyQueue.add(new Integer(OUTPUT_FREQUENCY_LIST[i]));
		}
	}

	/**
	 * Repeats the current output frequency while input frequencies remain. Returns 0 once the list
	 * is used up.
	 */
	public int getNextOutputFreuqncy() {
		Integer nextInputFreuqncy = inputFrequencyQueue.peek();
		if (nextInputFreuqncy != null && currentOutputFrequency != null) {
			currentConfigParameter.setOutputFrequency(currentOutputFrequency);
			return currentOutputFrequency;
		}
		currentOutputFrequency = outputFrequencyQueue.poll();
		if (currentOutputFrequency == null)
			return 0;
		currentConfigParameter.setOutputFrequency(currentOutputFrequency);
		// The input queue is refilled only after getNextInputFrequency has returned 0, which
		// leaves the current input frequency null.
		if (currentInputFrequency == null) {
			populateInputFrequencyQueue();
		}
		return currentOutputFrequency;
	}
	
	/**
	 * Falls back to the first listed frequency when the queue is empty.
	 */
	public int peekNextOutputFrequency () {
		if (outputFrequencyQueue != null && outputFrequencyQueue.size() > 0) {
			return outputFrequencyQueue.peek().intValue();
		}
		return OUTPUT_FREQUENCY_LIST[0];
	}

	public int getCurrentOutputFrequency() {
		return currentConfigParameter.getOutputFrequency();
	}

	private Integer currentInputFrequency;
	protected void populateInputFrequencyQueue() {
		inputFrequencyQueue.clear();
		currentInputFrequency = null;
		for (int i = 0; i < INPUT_FREQUENCY_LIST.length; i++) {
			inputFrequencyQueue.add(new Integer(INPUT_FREQUENCY_LIST[i]));
		}
		populateAudioBufferFactor();
	}

	/**
	 * Repeats the current input frequency while an audio buffer factor is still queued. Taking a
	 * new one refills the buffer, read and amplitude levels.
	 */
	public int getNextInputFrequency() {
		Integer nextAudioBufferFactor = audioBufferFactorQueue.peek();
		if (nextAudioBufferFactor != null && currentInputFrequency != null){
			return currentInputFrequency;
		}			
		currentInputFrequency = inputFrequencyQueue.poll();
		if (currentInputFrequency == null)
			return 0;
		currentConfigParameter.setInputFrequency(currentInputFrequency);
		populateAudioBufferFactor();
		return currentInputFrequency;
	}

	public int getCurrentInputFrequency() {
		return currentConfigParameter.getInputFrequency();
	}


	private Integer currentAudioBufferFactor;
	
	private void populateAudioBufferFactor() {
		audioBufferFactorQueue.clear();
		currentAudioBufferFactor = null;
		for (int i = 0; i < AUDIO_BUFFER_FACTOR.length; i++) {
			audioBufferFactorQueue.add(new Integer(AUDIO_BUFFER_FACTOR[i]));
		}
		populateReadBufferFactor();
	}
	
	/**
	 * Keeps the current factor while a read buffer factor is queued. Each new factor refills the
	 * read and amplitude queues.
	 */
	private int getNextAudioBufferFactor () {
		Integer nextReadBufferFactor = readBufferFactorQueue.peek();
		if (nextReadBufferFactor != null && currentAudioBufferFactor != null)
			return currentAudioBufferFactor;
		currentAudioBufferFactor = audioBufferFactorQueue.poll();
		if (currentAudioBufferFactor == null)
			return 0;
		populateReadBufferFactor();
		return currentAudioBufferFactor;
	}

	public int getNextAudioBufferSize(int mininumBufferSize) {
		int factor  = getNextAudioBufferFactor();
		int size = 0;
		// When factors are exhausted, returns 0 and leaves the stored size unchanged.
		if (factor != 0) {
			// Rounded down to a multiple of 1024, e.g. 3528 * 16 = 56448 becomes 56320. A result
			// below 1024 becomes 1024.
			size = mininumBufferSize * factor / BUFFER_SIZE_UNIT * BUFFER_SIZE_UNIT;
			if (size == 0)  size = BUFFER_SIZE_UNIT;
			currentConfigParameter.setAudioRecordBufferSize(size);
		}
		return size;
	}

	private void populateReadBufferFactor() {
		readBufferFactorQueue.clear();
		for (int i = 0; i < READ_BUFFER_FACOR.length; i++) {
			readBufferFactorQueue.add(new Integer(READ_BUFFER_FACOR[i]));
		}
		populateAmplitudeBase();
	}

	/**
	 * Polls without refilling. The queue is refilled only when a new audio buffer factor is taken.
	 */
	private int getNextReadBufferFactor () {
		Integer readBufferFactor = readBufferFactorQueue.poll();
		if (readBufferFactor == null)
			return 0;
		return readBufferFactor.intValue();
	}
	
	public int getNextReadBufferSize() {
		int factor = getNextReadBufferFactor();
		int size = 0;
		if (factor != 0) {
			// Relies on getNextAudioBufferSize having stored a size first, e.g. 56320 / 4 = 14080,
			// rounded down to 13312.
			size = currentConfigParameter.getAudioRecordBufferSize() / factor / BUFFER_SIZE_UNIT * BUFFER_SIZE_UNIT;
			if (size == 0)  size = BUFFER_SIZE_UNIT;
			currentConfigParameter.setReadBufferSize(size);
		}
		return size;
	}


	private void populateAmplitudeBase() {
		amplitudeBaseQueue.clear();
		for (int i = 0; i < AMPLITUDE_SET.length; i++) {
			amplitudeBaseQueue.add(new Integer(AMPLITUDE_SET[i]));
		}
	}

	public int getNextAmplitudeBase() {
		// Counts every call, including one that returns 0, so progress tracks calls rather than
		// profiles tried.
		currentPermutationPosition++;
		Integer amplitudeBase = amplitudeBaseQueue.poll();
		if (amplitudeBase == null)
			return 0;
		currentConfigParameter.setAmplitudeBase(amplitudeBase);
		return amplitudeBase;
	}

	public int getCurrentAmplitudeBase() {
		return currentConfigParameter.getAmplitudeBase();
	}

	protected void populateBaudRateQueue() {
		baudRateQueue.clear();
		for (int i = 0; i < BAUD_RATE_LIST.length; i++) {
			baudRateQueue.add(new Integer(BAUD_RATE_LIST[i]));
		}
	}

	/**
	 * Not refilled by the chain above. After the last rate it returns 0 until
	 * populateBaudRateQueue runs again.
	 */
	public int getNextBaudRate() {
		Integer nextBaudRate = baudRateQueue.poll();
		if (nextBaudRate == null)
			return 0;
		currentConfigParameter.setBaudRate(nextBaudRate);
		return nextBaudRate;
	}

	public int getCurrentBaudRate() {
		return currentConfigParameter.getBaudRate();
	}


	public void setCurrentMinSampleCount(short minSampleCount) {
		currentConfigParameter.setMinSampleCount(minSampleCount);
	}
	
	public short getCurrentMinSampleCount() {
		return currentConfigParameter.getMinSampleCount();
	}

	public void setCurrentMaxSampleCount(short maxSampleCount) {
		currentConfigParameter.setMaxSampleCount(maxSampleCount);
	}

	public short getCurrentMaxSampleCount() {
		return currentConfigParameter.getMaxSampleCount();
	}
	
	public void setCurrentInputWaveDirection(short inputWaveDirection) {
		currentConfigParameter.setInputWaveDirection(inputWaveDirection);;
	}

	public short getCurrentInputWaveDirection() {
		return currentConfigParameter.getInputWaveDirection();
	}

	public void setCurrentOutputWaveDirection(short outputWaveDirection) {
		currentConfigParameter.setOutputWaveDirection(outputWaveDirection);;
	}

	public short getCurrentOutputWaveDirection() {
		return currentConfigParameter.getOutputWaveDirection();
	}

	public void setCurrentStartLowThreshold(short startLowThreshold) {
		currentConfigParameter.setStartLowThreshold(startLowThreshold);;
	}

	public short getCurrentStartLowThreshold() {
		return currentConfigParameter.getStartLowThreshold();
	}
	
	public void setCurrentStartHighThreshold(short startHighThreshold) {
		currentConfigParameter.setStartHighThreshold(startHighThreshold);;
	}

	public short getCurrentStartHighThreshold() {
		return currentConfigParameter.getStartHighThreshold();
	}

	public void setCurrentEndLowThreshold(short endLowThreshold) {
		currentConfigParameter.setEndLowThreshold(endLowThreshold);;
	}

	public short getCurrentEndLowThreshold() {
		return currentConfigParameter.getEndLowThreshold();
	}
	
	public void setCurrentEndHighThreshold(short endHighThreshold) {
		currentConfigParameter.setEndHighThreshold(endHighThreshold);;
	}

	public short getCurrentEndHighThreshold() {
		return currentConfigParameter.getEndHighThreshold();
	}

	public void setCurrentDataLowThreshold(short dataLowThreshold) {
		currentConfigParameter.setDataLowThreshold(dataLowThreshold);;
	}

	public short getCurrentDataLowThreshold() {
		return currentConfigParameter.getDataLowThreshold();
	}

	public void setCurrentDataHighThreshold(short dataHighThreshold) {
		currentConfigParameter.setDataHighThreshold(dataHighThreshold);;
	}

	public short getCurrentDataHighThreshold() {
		return currentConfigParameter.getDataHighThreshold();
	}
	
	public void setCurrentPreambleFactor (short preambleFactor) {
		currentConfigParameter.setPreambleFactor(preambleFactor);
	}

	public short getCurrentPreambleFactor() {
		return currentConfigParameter.getPreambleFactor();
	}

	ConfigParameter getCurrentConfigParameter () {
		return currentConfigParameter;
	}
}
