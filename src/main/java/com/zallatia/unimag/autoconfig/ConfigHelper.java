package com.zallatia.unimag.autoconfig;

import java.util.AbstractQueue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Walks the combinations through nested queues, outermost first: output frequency, input
 * frequency, audio buffer factor, read buffer factor, amplitude. Refilling a level refills every
 * level inside it. A level advances only once the level inside it is empty. Baud rate is a
 * separate queue.
 */
public class ConfigHelper {
    
    /** The list of the audio output frequency to be used by {@link AutoConfig} to determine the optimum audio output frequency */
    protected static int[] OUTPUT_FREQUENCY_LIST = new int[] {48000, 44100, 24000};
    /**
     * The lists are static and shared by all instances. Queues copy them when refilled, so a
     * change to a list shows only at the next refill.
     */
    private AbstractQueue<Integer> outputFrequencyQueue = new ConcurrentLinkedQueue<Integer>();
    
    /** The list of the audio input frequency to be used by {@link AutoConfig} to determine the optimum audio input frequency */
    protected static int[] INPUT_FREQUENCY_LIST = {48000, 44100, 32000, 24000, 22050};
    private AbstractQueue<Integer> inputFrequencyQueue = new ConcurrentLinkedQueue<Integer>();
    
    /** The list of the Audio Buffer Factors to be used by {@link AutoConfig} to determine the optimum buffer size */
    protected static int[] AUDIO_BUFFER_FACTOR = new int[] {16};
    private AbstractQueue<Integer> audioBufferFactorQueue = new ConcurrentLinkedQueue<Integer>();
    
    /** The list of the Audio Buffer Reading Factors to be used by {@link AutoConfig} to determine the optimum note size */
    protected static int[] READ_BUFFER_FACOR = new int[] {4};
    private AbstractQueue<Integer> readBufferFactorQueue = new ConcurrentLinkedQueue<Integer>();
    
    /** The buffersize base to be used in buffer size calculations */
    protected static int BUFFER_SIZE_UNIT = 1024;
    
    /** The list of the Amplitude Base to be used by {@link AutoConfig} to determine the optimum audio output amplitude */
    protected static int[] AMPLITUDE_SET = new int[] {30000, 25000, 20000, 15000, 10000, 8500, 5500, 3000};   
    private AbstractQueue<Integer> amplitudeBaseQueue = new ConcurrentLinkedQueue<Integer>();

    /** The list of the Baud Rate to be used by {@link AutoConfig} to determine the optimum baud rate of the device */
    protected static int[] BAUD_RATE_LIST = new int[] {9600, 4800, 2400};
    private AbstractQueue<Integer> baudRateQueue = new ConcurrentLinkedQueue<Integer>();

    private String manufacturer = "Unknown";
    private String model = "Unknown";
    
    // Configuration parameters that are automatically adjusted as the 
    // automatic configuration process proceeds until the optimal configuration
    // is detected and the configuration process ends
    //
    private ConfigParameter currentConfigParameter;
    
    /**
     * With the lists above this is 3 * 6 * 3 * 1 * 1 * 8 = 432.
     */
    private int totalPermutationCount;
    /**
     * Incremented by every getNextAmplitudeBase call, including one that finds the queue empty.
     */
    private int currentPermutationPosition;
    
    /**
     * Null means no value is in use. The config parameter keeps the last value set regardless.
     */
    private Integer currentOutputFrequency;
    private Integer currentInputFrequency;
    private Integer currentAudioBufferFactor;
    
    /**
     * The count and the queues come from the lists as they stand when the helper is built.
     */
    public ConfigHelper(String manufacturer, String model) {
        this.manufacturer = manufacturer;
        this.model = model;
        currentConfigParameter = new ConfigParameter(manufacturer, model);
        
        //Populate the Queues, which will be used to get the combination of the settings
        populateOutputFrequencyQueue();
        populateInputFrequencyQueue();
        populateBaudRateQueue();
        
        totalPermutationCount = BAUD_RATE_LIST.length 
				 * INPUT_FREQUENCY_LIST.length 
				 * OUTPUT_FREQUENCY_LIST.length 
				 * AUDIO_BUFFER_FACTOR.length 
				 * READ_BUFFER_FACOR.length 
				 * AMPLITUDE_SET.length;
        
    }
    
    public int getAllPermutationCount()
    {
	return totalPermutationCount;
    }
    
    /**
     * Example: position 54 of 432 gives 54 * 100 / 432 = 12. The result is held within 1..99, and
     * is 0 only when the count is zero.
     */
    public int getCurrentExecutionPercent()
    {
	int percentage = 0;
	if(totalPermutationCount != 0)
	{
	    percentage = currentPermutationPosition * 100 / totalPermutationCount;
	    if(percentage == 0) percentage = 1;
	    else if(percentage >= 100) percentage = 99; 
	    
	}
	return percentage;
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

    /**
     * Called by AutoConfig to reset OutputFrequency Queue once the entire queue has been emptied
     */
    public void populateOutputFrequencyQueue() {
        outputFrequencyQueue.clear();
        //Queue is about to be emptied, so record this
        currentOutputFrequency = null;
        for (int i = 0; i < OUTPUT_FREQUENCY_LIST.length; i++) {
            outputFrequencyQueue.add(new Integer(OUTPUT_FREQUENCY_LIST[i]));
        }
    }
    
    /**
     * Called by AutoConfig to get the next element in the OutputFreqeuncy List
     */
    public int getNextOutputFreuqncy() {
        
        // Don't take the next output frequency until we've exhausted all
        // possible input frequencies.
        //
        Integer inputFrequencyElement = inputFrequencyQueue.peek();
        // Advances when the input queue is empty or no output frequency is current. Otherwise the
        // same output frequency is returned again.
        if (inputFrequencyElement == null || currentOutputFrequency == null)
        {
            currentOutputFrequency = outputFrequencyQueue.poll();
            if (currentOutputFrequency == null) {
                // Exhausted: currentOutputFrequency stays null until populateOutputFrequencyQueue
                // runs.
                return 0;
            }
            currentConfigParameter.setOutputFrequency(currentOutputFrequency);
            //Refill the input frequency queue if no input frequency is in use
            if(currentInputFrequency == null)
            {
        	// AutoConfig's input loop ends with currentInputFrequency null, so each new output
        	// frequency is tried with every input frequency.
        	populateInputFrequencyQueue();
            }
        }
        else
        {
            currentConfigParameter.setOutputFrequency(currentOutputFrequency);
        }
        return currentOutputFrequency;
    }
    
    /**
     * Called by AutoConfig to peek the next element in the OutputFreqeuncy List without a change in the permutation index
     */
    public int peekNextOutputFrequency() {
        
        if(outputFrequencyQueue != null && outputFrequencyQueue.size() > 0)
        {
            return outputFrequencyQueue.peek().intValue();
        }
        // With an empty queue, the first list entry is returned.
        return OUTPUT_FREQUENCY_LIST[0];
    }
    
    /**
     * Called by AutoConfig to get the currently used Output Frequency.
     * We cannot obtain this from the Queue since it's used as part
     * of the list permutation
     */
    public int getCurrentOutputFrequency() {
        // Read from the config parameter, so the value survives a queue refill.
        return currentConfigParameter.getOutputFrequency();
    }
    
    /**
     * Resets the InputFrequency Queue once the entire queue has been emptied
     */
    protected void populateInputFrequencyQueue() {
        // Also refills the buffer factor, read factor and amplitude queues, through
        // populateAudioBufferFactor.
        inputFrequencyQueue.clear();
        //Queue is about to be emptied, so record this
        currentInputFrequency = null;
        for (int i = 0; i < INPUT_FREQUENCY_LIST.length; i++) {
            inputFrequencyQueue.add(new Integer(INPUT_FREQUENCY_LIST[i]));
        }
        
        //After the input frequency queue is reset, populate the audio buffer factor
        //queue as well
        populateAudioBufferFactor();
    }
    
    /**
     * Called by AutoConfig to get the next element in the InputFrequency List
     */
    public int getNextInputFrequency() {
        
        // Don't take the next input frequency until we've exhausted all
        // possible audio buffer sizes.
        //
        Integer bufferBloatFactorWrapper = audioBufferFactorQueue.peek();
        // The input frequency changes only after getNextAudioBufferSize has used up the buffer
        // factors, or when none is current.
        if (bufferBloatFactorWrapper == null || currentInputFrequency == null)
        {
            currentInputFrequency = inputFrequencyQueue.poll();
            if (currentInputFrequency == null) {
                return 0;
            }
           
            currentConfigParameter.setInputFrequency(currentInputFrequency);
            // A new input frequency restarts the buffer, read and amplitude levels.
            populateAudioBufferFactor();
            
        }
        
        return currentInputFrequency;
    }

    /**
     * Called by AutoConfig to get the currently used InputFrequency
     */
    public int getCurrentInputFrequency() {
        return currentConfigParameter .getInputFrequency();
    }

    private void populateAudioBufferFactor() {
        audioBufferFactorQueue.clear();
        //Queue is about to be emptied, so record this
        currentAudioBufferFactor = null;
        for (int i = 0; i < AUDIO_BUFFER_FACTOR.length; i++) {
            audioBufferFactorQueue.add(new Integer(AUDIO_BUFFER_FACTOR[i]));
        }
        
        //Update the read buffer factor queue with new set of values
        populateReadBufferFactor();
    }

    private int getNextAudioBufferFactor() {
        
        // Don't take the next buffer bloat factor until we've exhausted all
        // possible read buffer values.
        //
        Integer readBufferFactorWrapper = readBufferFactorQueue.peek();
        // The first call after a refill always advances, because currentAudioBufferFactor is null
        // then.
        if (readBufferFactorWrapper == null || currentAudioBufferFactor == null)
        {
            currentAudioBufferFactor = audioBufferFactorQueue.poll();
            if (currentAudioBufferFactor == null) {
                return 0;
            }
            
            //Update the read buffer factor queue with new set of values
            populateReadBufferFactor();
        }
        
        return currentAudioBufferFactor;
        
    }
    
    /**
     * Get the audio buffer size that needs to be used
     */
    public int getNextAudioBufferSize(int mininumBufferSize) {
        int audioBufferSize = 0;
        
        int inexactAudioBufferSize;
        
        int audioBufferFactor = getNextAudioBufferFactor();
        if( audioBufferFactor == 0) {
            //No more audio buffer factor left
        } else {
        	// Rounded down to a multiple of BUFFER_SIZE_UNIT, and never below one unit. Example:
        	// 3528 * 16 = 56448, rounded down to 56320. With no factor left, 0 is returned and the
        	// parameter is left unchanged.
        	inexactAudioBufferSize = mininumBufferSize * audioBufferFactor;
        	audioBufferSize = (inexactAudioBufferSize / BUFFER_SIZE_UNIT) * BUFFER_SIZE_UNIT;
        	if(audioBufferSize == 0) audioBufferSize = BUFFER_SIZE_UNIT;
            		
            //Regulate the Config Parameter
            currentConfigParameter.setAudioRecordBufferSize(audioBufferSize);
        }
        
        return audioBufferSize;
    }
    
    
    private void populateReadBufferFactor() {
        
        readBufferFactorQueue.clear();
        
        for (int i = 0; i < READ_BUFFER_FACOR.length; i++) {
            readBufferFactorQueue.add(new Integer(READ_BUFFER_FACOR[i]));
        }
        
        //Update the amplitude base queue with new set of values
        populateAmplitudeBase();
        
    }
    
    private int getNextReadBufferFactor() {
        
        // Polled without refill, so each read factor is handed out once until a higher level
        // refills the queue.
        Integer readBufferFactorWrapper = readBufferFactorQueue.poll();
        if (readBufferFactorWrapper == null) {
            return 0;
        } else {
            return readBufferFactorWrapper.intValue();
        }
        
    }
    
    /**
     * Get the remaining buffer size that needs to be read.  This number 
     * essentially gets the read buffer size (BUFFER_SIZE) that is
     * used to read the audio.
     */
    public int getNextReadBufferSize() {
        int readBufferSize = 0;
        
        int inexactReadBufferSize = 0;
        
        int readBufferFactor = getNextReadBufferFactor();
        if (readBufferFactor == 0) {
            //No more read buffer factor left
        } else {
            // Divides the record buffer size last set by getNextAudioBufferSize, so that call must
            // come first. Example: 56320 / 4 = 14080, rounded down to 13312.
            inexactReadBufferSize = currentConfigParameter.getAudioRecordBufferSize() / readBufferFactor;
            readBufferSize = (inexactReadBufferSize / BUFFER_SIZE_UNIT) * BUFFER_SIZE_UNIT;
            if( readBufferSize == 0) readBufferSize = BUFFER_SIZE_UNIT;
            
            //Regulate the Config Parameter
            currentConfigParameter.setReadBufferSize( readBufferSize );
        }
        
        return readBufferSize;
    }
    
    private void populateAmplitudeBase() {
        //Clear the AmplitudeQueue
        amplitudeBaseQueue.clear();
        
        for (int i = 0; i < AMPLITUDE_SET.length; i++) {
            amplitudeBaseQueue.add(new Integer(AMPLITUDE_SET[i]));
        }
        
        //Do not update the next block, because there isn't anything to be indexed next
        
    }
    
    /**
     * Get the Amplitude Base that needs to be used
     */
    public int getNextAmplitudeBase() {
        
        // Counted before polling, so progress rises even when no amplitude remains.
        currentPermutationPosition++;
        
        // Refilled only through populateReadBufferFactor, so after all eight amplitudes this
        // returns 0 until a higher level refills it.
        Integer amplitudeBaseWrapper = amplitudeBaseQueue.poll();
        if (amplitudeBaseWrapper == null) {
            return 0;
        } else {
            currentConfigParameter.setAmplitudeBase(amplitudeBaseWrapper);
            return amplitudeBaseWrapper;
        }
    }
    
    /**
     * Get the currently used amplitude base
     */
    public int getCurrentAmplitudeBase() {
        return currentConfigParameter.getAmplitudeBase();
    }
    
    protected void populateBaudRateQueue() {
        //Clear the BaudRateQueue
        baudRateQueue.clear();
        
        for (int i = 0; i < BAUD_RATE_LIST.length; i++) {
            baudRateQueue.add(new Integer(BAUD_RATE_LIST[i]));
        }
        
        //Do not update the next block, because there isn't anything to be indexed next
        
    }
    
    /**
     * Called by AutoConfig to get the next element in the Baud Rate List
     */
    public int getNextBaudRate() {
        // Filled only at construction or by populateBaudRateQueue, so each helper offers each rate
        // once.
        Integer baudRateWrapper = baudRateQueue.poll();
        if (baudRateWrapper == null) {
            return 0;
        } else {
            currentConfigParameter.setBaudRate(baudRateWrapper);
            return baudRateWrapper;
        }
    }
    
    /**
     * Called by AutoConfig to get the currently used BaudRate
     */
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
        currentConfigParameter.setInputWaveDirection(inputWaveDirection);
    }
    
    public short getCurrentInputWaveDirection() {
        return currentConfigParameter.getInputWaveDirection();
    }
    
    public void setCurrentOutputWaveDirection(short outputWaveDirection) {
        currentConfigParameter.setOutputWaveDirection(outputWaveDirection);
    }
    
    public short getCurrentOutputWaveDirection() {
        return currentConfigParameter.getOutputWaveDirection();
    }
    
    public void setCurrentStartLowThreshold(short startLowThreshold) {
        currentConfigParameter.setStartLowThreshold(startLowThreshold);
    }
    
    public short getCurrentStartLowThreshold() {
        return currentConfigParameter.getStartLowThreshold() ;
    }
    
    public void setCurrentStartHighThreshold(short startHighThreshold) {
        currentConfigParameter.setStartHighThreshold(startHighThreshold);
    }
    
    public short getCurrentStartHighThreshold() {
        return currentConfigParameter.getStartHighThreshold();
    }
    
    public void setCurrentEndLowThreshold(short endLowThreshold) {
        currentConfigParameter.setEndLowThreshold(endLowThreshold);
    }
    
    public short getCurrentEndLowThreshold() {
        return currentConfigParameter.getEndLowThreshold();
    }
    
    public void setCurrentEndHighThreshold(short endHighThreshold) {
        currentConfigParameter.setEndHighThreshold(endHighThreshold);
    }
    
    public short getCurrentEndHighThreshold() {
        return currentConfigParameter.getEndHighThreshold();
    }
    
    public void setCurrentDataLowThreshold(short dataLowThreshold) {
        currentConfigParameter.setDataLowThreshold(dataLowThreshold);
    }
    
    public short getCurrentDataLowThreshold() {
        return currentConfigParameter.getDataLowThreshold();
    }
    
    public void setCurrentDataHighThreshold(short dataHighThreshold) {
        currentConfigParameter.setDataHighThreshold(dataHighThreshold);
    }
    
    public short getCurrentDataHighThreshold() {
        return currentConfigParameter.getDataHighThreshold();
    }
    
    public void setCurrentPreambleFactor(short preambleFactor) {
        currentConfigParameter.setPreambleFactor(preambleFactor);
    }
    
    public short getCurrentPreambleFactor() {
        return currentConfigParameter.getPreambleFactor();
    }

    /**
     * Returns the live object, not a copy. AutoConfig saves and reports it, and its values keep
     * changing while the search goes on.
     */
    ConfigParameter getCurrentConfigParameter() {
        return currentConfigParameter;
    }

}
