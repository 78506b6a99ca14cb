/*
 * Scores how closely a captured audio waveform from the card reader matches an ideal square wave,
 * giving one score per configuration profile tried, and picks the best profile from the stored
 * scores. All state is static and shared. setProfileIndex arms a capture, and setWaveformData
 * copies the next buffer and marks it ready. analyzeWaveform then builds a ±1 reference from the
 * sample signs, normalizes the samples, computes the mean square error, queues a result with the
 * current profile name and parameters, and clears the waveform. chooseOneBest or
 * chooseOneBestRapidly read that queue until clearResults empties it.
 */
package IDTech.MSR.uniMag;

import IDTech.MSR.XMLManager.StructConfigParameters;

import android.util.Log;

import com.zallatia.unimag.autoconfig.ConfigParameter;

import java.util.ArrayList;
import java.util.List;

public class WaveformAnalyze {
	
	/**
	 * One scored profile: its index, its error (lower is better, baud penalty included), and the
	 * name and parameters that were current when it was scored.
	 */
	public static class WaveformAnalyzeResult{
		public WaveformAnalyzeResult(int indexOfProfile, double resultOfAnalyze) {
			this.indexOfProfile = indexOfProfile;
			this.resultOfAnalyze = resultOfAnalyze;
		}
		public int indexOfProfile = 0;
		public double resultOfAnalyze = 0;
		
		public String strProfileName = "";
		public StructConfigParameters structConfigParameters = null;
	}
	
	
	/**
	 * needAnalyze means a capture is awaited, and readyForAnalyze means a captured buffer is
	 * waiting for analyzeWaveform; setWaveformData moves the state from the first to the second.
	 */
	public static boolean needAnalyze = false;
	public static boolean readyForAnalyze = false;
	
	/**
	 * -1 when no profile is armed; clearWaveform resets it after each analysis.
	 */
	private static int indexOfProfile = -1;
	public static String strProfileName = "";
	
	private static short[] waveformData = null;
	private static double[] waveformDataExpected = null;
	private static double[] waveformDataFromReader = null;
	
	public static StructConfigParameters structConfigParameters = null;
	
	private static List<WaveformAnalyzeResult> queueAnalyzeResult = new ArrayList<WaveformAnalyzeResult>();
	
	/**
	 * Returns the live list rather than a copy, so callers see, and can change, the queued
	 * results.
	 */
	public static List<WaveformAnalyzeResult> getqueueAnalyzeResult(){
		return queueAnalyzeResult;
	}
	
	/**
	 * Arms capture for a profile; without this call setWaveformData ignores its input.
	 */
	public static void setProfileIndex(int indexOfProfile){
		WaveformAnalyze.needAnalyze = true;
		WaveformAnalyze.indexOfProfile = indexOfProfile;
	}
	
	public static void setProfileName(String strProfileName){
		WaveformAnalyze.strProfileName = strProfileName;
	}
	
	public static void setStructConfigParameters(StructConfigParameters structConfigParameters){
		WaveformAnalyze.structConfigParameters = structConfigParameters;
	}
	
	/**
	 * Builds a fresh parameter set from an autoconfig ConfigParameter, so results queued earlier
	 * keep their own object; the preamble factor is fixed at 2 instead of being taken from the
	 * input.
	 */
	public static void setConfigParameter(ConfigParameter configParameter){
		WaveformAnalyze.structConfigParameters = new StructConfigParameters();
		WaveformAnalyze.structConfigParameters.setModelNumber(configParameter.getModel());
		WaveformAnalyze.structConfigParameters.setFrequenceOutput(configParameter.getOutputFrequency());
		WaveformAnalyze.structConfigParameters.setFrequenceInput(configParameter.getInputFrequency());
		WaveformAnalyze.structConfigParameters.setDirectionOutputWave(configParameter.getOutputWaveDirection());
		WaveformAnalyze.structConfigParameters.setWaveDirection(configParameter.getInputWaveDirection());
		WaveformAnalyze.structConfigParameters.setBaudRate(configParameter.getBaudRate());
		WaveformAnalyze.structConfigParameters.sethighThreshold(configParameter.getDataHighThreshold());
		WaveformAnalyze.structConfigParameters.setlowThreshold(configParameter.getDataLowThreshold());
		WaveformAnalyze.structConfigParameters.setMax(configParameter.getMaxSampleCount());
		WaveformAnalyze.structConfigParameters.setMin(configParameter.getMinSampleCount());
		WaveformAnalyze.structConfigParameters.setPreAmbleFactor((short)2);
		
		WaveformAnalyze.structConfigParameters.setRecordBufferSize(configParameter.getAudioRecordBufferSize());
		WaveformAnalyze.structConfigParameters.setRecordReadBufferSize(configParameter.getReadBufferSize());
	}
	
	public static StructConfigParameters getStructConfigParameters(){
		return WaveformAnalyze.structConfigParameters.clone();
	}
	
	/**
	 * Keeps only the first non-null buffer after setProfileIndex. The copy guards against the
	 * caller reusing its array, and clearing needAnalyze drops later buffers until the next arm.
	 */
	public static void setWaveformData(short[] waveformData){
		if(WaveformAnalyze.needAnalyze == false){
			return;
		}
		
		if(waveformData == null){
			return;
		}
		
		WaveformAnalyze.waveformData = null;
		WaveformAnalyze.waveformData = new short[waveformData.length];
		System.arraycopy(waveformData, 0, WaveformAnalyze.waveformData, 0 , waveformData.length);
		
		WaveformAnalyze.needAnalyze = false;
		WaveformAnalyze.readyForAnalyze = true;
	}
	
	public static void clearWaveform(){
		WaveformAnalyze.indexOfProfile = -1;
		WaveformAnalyze.waveformData = null;
		WaveformAnalyze.waveformDataFromReader = null;
		WaveformAnalyze.waveformDataExpected = null;
		
		WaveformAnalyze.needAnalyze = false;
		WaveformAnalyze.readyForAnalyze = false;
	}
	
	/**
	 * Empties the queue that the chooseOneBest methods read; clearWaveform leaves the queue
	 * untouched.
	 */
	public static void clearResults(){
		WaveformAnalyze.queueAnalyzeResult.clear();	
	}
	
	/**
	 * The result return, shows the error between standard and actual waveform 
	 * @return return the error mean square, 
	 * return -1 means didn't readForAnalyze, 
	 */
	public static double analyzeWaveform(){
		if(WaveformAnalyze.readyForAnalyze == false){
			return -1;
		}
		
		long beginTime = System.currentTimeMillis();
		
		createStandardWaveform();
		
		double result = waveformAnalyze();
		// -1: the capture could not be scored (no negative samples to normalize by); no result
		if (result < 0) {
			WaveformAnalyze.clearWaveform();
			return result;
		}
		// The result holds references to the current name and parameters, which stay set after
		// clearWaveform.
		WaveformAnalyzeResult resultValue = new WaveformAnalyzeResult(WaveformAnalyze.indexOfProfile, result);
		resultValue.strProfileName = strProfileName;
		resultValue.structConfigParameters = structConfigParameters;
		
		// Slower baud rates are penalized so that faster ones win close calls: a raw error of 0.10
		// is stored and returned as 0.14 at 2400 baud and as 0.12 at 4800.
		if(resultValue.structConfigParameters.getBaudRate() == 4800){
			result += 0.02d;
			resultValue.resultOfAnalyze += 0.02d;
		}
		else if(resultValue.structConfigParameters.getBaudRate() == 2400){
			result += 0.04d;
			resultValue.resultOfAnalyze += 0.04d;
		}
		
		WaveformAnalyze.queueAnalyzeResult.add(resultValue);
		
		// Resets the profile index and flags, so the next profile must be armed again before a
		// capture.
		WaveformAnalyze.clearWaveform();
		
		Log.d("***~~~***", "===================================");
		Log.d("***~~~***", "Waveform Analyze last " + Common.getTimeInfoMs(beginTime) + " s");
		return result;
	}

	
	public static WaveformAnalyzeResult chooseOneBest(){
		
		return chooseOneBestdefault();
	}
	
	/**
	 * Scans the queue for the lowest error, and on ties the earlier result wins because the
	 * comparison is strict. A lone result is returned without the 0.3 limit, and a best error
	 * above 0.3 yields null; errors 0.5, 0.25, 0.25 pick the second.
	 */
	public static WaveformAnalyzeResult chooseOneBestdefault() {
		WaveformAnalyzeResult bestResultSwipe = null;
		
		int count = queueAnalyzeResult.size();
		if(count <= 0){
			return bestResultSwipe;
		}
		else if(count == 1){
			return queueAnalyzeResult.get(0);
		}
		
		double smallestError = 0;
		int indexBestResult = 0;
		
		bestResultSwipe = queueAnalyzeResult.get(0);
		smallestError = bestResultSwipe.resultOfAnalyze;
		for(int i=1; i<count; i++){
			bestResultSwipe = queueAnalyzeResult.get(i);
			if(smallestError > bestResultSwipe.resultOfAnalyze){
				smallestError = bestResultSwipe.resultOfAnalyze;
				indexBestResult = i;
			}
		}
		
		if(smallestError <= 0.3){
			return queueAnalyzeResult.get(indexBestResult);
		}
		else{
			return null;
		}
	}
	
	/**
	 * Judges only the most recently queued result and accepts it if its error is at most 0.13, a
	 * stricter limit than chooseOneBestdefault uses.
	 */
	public static WaveformAnalyzeResult chooseOneBestRapidly() {
		WaveformAnalyzeResult bestResultSwipe = null;
		
		int count = queueAnalyzeResult.size();
		if(count <= 0){
			return bestResultSwipe;
		}
		
		double smallestError = 0;
		
		bestResultSwipe = queueAnalyzeResult.get(count-1);
		smallestError = bestResultSwipe.resultOfAnalyze;
		
		if(smallestError <= 0.13){
			return bestResultSwipe;
		}
		else{
			return null;
		}
	}
	
	
	/**
	 * Returns a squared-off copy of the samples: positives become the largest value, negatives the
	 * smallest, and zeros stay zero, so {300, -50, 0, 120, -400} gives {300, -400, 0, 300, -400}.
	 * An empty array gives an empty array.
	 */
	public static short[] calibrationWaveformData(short[] wavRealData) {
		short[] wavStandardDataCalibration = null;
		
		int countOfData = wavRealData.length;
		short max = 0;
		short min = 0;
		
		wavStandardDataCalibration = new short[countOfData];
		
		for(int i=0; i<countOfData; i++){
			short currentValue = wavRealData[i];
			
			if(currentValue > max){
				max = currentValue;
			}
			if(currentValue < min){
				min = currentValue;
			}
		}
		
		for(int i=0; i<countOfData; i++){
			short currentValue = wavRealData[i];
			
			if(currentValue > 0){
				wavStandardDataCalibration[i] = max;
			}
			else if(currentValue < 0){
				wavStandardDataCalibration[i] = min;
			}
			else{
				wavStandardDataCalibration[i] = 0;
			}
		}
		
		return wavStandardDataCalibration;
	}
	
	/**
	 * Builds the ideal waveform from the sample signs (+1, -1, 0) and finds the extremes in the
	 * same pass; since both start at 0, max is never negative and min never positive.
	 */
	private static void createStandardWaveform() {
		int countOfData = WaveformAnalyze.waveformData.length;
		short max = 0;
		short min = 0;
		
		WaveformAnalyze.waveformDataExpected = null;
		WaveformAnalyze.waveformDataExpected = new double[countOfData];
		
		for(int i=0; i<countOfData; i++){
			short currentValue = WaveformAnalyze.waveformData[i];
			
			if(currentValue > max){
				max = currentValue;
			}
			if(currentValue < min){
				min = currentValue;
			}
			
			if(currentValue > 0){
				WaveformAnalyze.waveformDataExpected[i] = 1d;
			}
			else if(currentValue < 0){
				WaveformAnalyze.waveformDataExpected[i] = -1d;
			}
			else{
				WaveformAnalyze.waveformDataExpected[i] = 0d;
			}
		}
		
		normalizeWaveform(max,min);
	}
  
	
	private static void normalizeWaveform(short max, short min) {
		// With no negative samples min stays 0, and returning here leaves waveformDataFromReader
		// null, so waveformAnalyze returns -1; an empty buffer takes this path too.
		if(min == 0){
            return;
		}
		
		int countOfData = WaveformAnalyze.waveformData.length;
		
		WaveformAnalyze.waveformDataFromReader = null;
		WaveformAnalyze.waveformDataFromReader = new double[countOfData];
		for(int i=0; i<countOfData; i++){
			short currentValue = WaveformAnalyze.waveformData[i];
			
			// Positive samples map into (0, 1] and negative ones into [-1, 0); with max 1000 and
			// min -800, 500 becomes 0.5 and -400 becomes -0.5.
			if(currentValue > 0){
				WaveformAnalyze.waveformDataFromReader[i] = (double)currentValue / (double)max;
			}
			else if(currentValue < 0){
				WaveformAnalyze.waveformDataFromReader[i] = -(double)currentValue / (double)min;
			}
			else{
				WaveformAnalyze.waveformDataFromReader[i] = 0;
			}
		}
	}

	private static double waveformAnalyze() {
		if(WaveformAnalyze.waveformDataFromReader == null || WaveformAnalyze.waveformDataExpected == null){
			return -1d;
		}
		
		int countOfData = WaveformAnalyze.waveformData.length;
		double distance = 0;
		
		// mean square error between normalized and ideal waveform
		for(int i=0; i<countOfData; i++){
			distance += (WaveformAnalyze.waveformDataFromReader[i] - WaveformAnalyze.waveformDataExpected[i]) 
						* (WaveformAnalyze.waveformDataFromReader[i] - WaveformAnalyze.waveformDataExpected[i]);
		}
		// Each normalized sample shares its sign with the reference, so every squared error is
		// below 1 and so is the mean; samples 500 and -800 with max 1000 and min -800 give errors
		// 0.25 and 0, mean 0.125.
		distance =  distance / countOfData;
		
		// Dropping the buffers keeps a repeated analyzeWaveform call from scoring the same data;
		// clearWaveform then also resets readyForAnalyze.
		WaveformAnalyze.waveformData = null;
		WaveformAnalyze.waveformDataFromReader = null;
		WaveformAnalyze.waveformDataExpected = null;
		
		return distance;
	}
}
