/*
 * Builds a queue of reader configuration profiles, loaded from an XML templates file or generated
 * from baud-rate and frequency combinations, and hands them out one at a time for an
 * auto-configuration search. Initial loads the templates and adds a copy of each with the
 * use-voice-recognition flag cleared. addProfiles appends generated permutations. Each
 * getNextConfig call polls the shared queue and advances a position counter, which drives the
 * finished checks and the progress percentage.
 */
package com.zallatia.unimag.autoconfig;

import IDTech.MSR.XMLManager.StructConfigParameters;
import IDTech.MSR.XMLManager.uniMagConfigXMLManager;
import IDTech.MSR.uniMag.Common;

import android.os.Build;

import java.util.AbstractQueue;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

public class ConfigFromXMLFile {

	private AbstractQueue<StructConfigParameters> configParameters;
	private int currentPermutationPosition = 0;
	private	int totalPermutationCount = 0;
	public final static double sampleCountVariance = 0.6;
	private String modelNumber = null;
	

	public ConfigFromXMLFile () {
		configParameters  = new ConcurrentLinkedQueue<StructConfigParameters>();
	}

	/**
	 * Clears any earlier queue before reading. Returns true when the file does not exist; returns
	 * false only when it exists but yields no templates.
	 */
	public boolean Initial(String strXMLfilename, String manufacturer) {
		if (Common.isFileExist(strXMLfilename)) {
			uniMagConfigXMLManager localUniMagConfigXMLManager = new uniMagConfigXMLManager();
			localUniMagConfigXMLManager.setPathFileName(strXMLfilename);
			
			configParameters.clear();
			
			localUniMagConfigXMLManager.ReadXMLCfgByModel("templates",null, configParameters);
			

			addProfilesWithMicParam();
			if (configParameters.size() <= 0) {
				return false;
			}
		}
		return true;

	}
	

	public int addProfiles(ConfigHelper configHelper) {
		for (int baudRate : configHelper.getBaudRates()) {
			for (int outputFreq : configHelper.getOutputFrequencies()) {
				for (int inputFreq : configHelper.getIntputFrequencies()) {
					StructConfigParameters config = new StructConfigParameters();
					config.setBaudRate(baudRate);
					config.setFrequenceInput(inputFreq);
					config.setFrequenceOutput(outputFreq);

					// Example: input 48000 and baud 9600 give 5 samples per bit, so max is
					// (short)(5 * 1.6) = 8, and because 8 > 5, min becomes 2.
					int idealSampleCount = Math.round((float)(inputFreq * 1.0 / baudRate));
					
					short max = (short)(idealSampleCount * (1d + sampleCountVariance));
					short min = 0;
					if (max > 5)
						min = 2;
					config.setMin(min);
					config.setMax(max);					
					config.setModelNumber(baudRate + "_" + outputFreq + "_" + inputFreq);
					config.setUseVoiceRecognition((short)1);
					configParameters.add(config);
				}
			}
		}
		// Counts every queued profile, templates included; this is the only place the total is
		// set, so the percentage stays 0 until addProfiles runs.
		totalPermutationCount = configParameters.size();
		return configParameters.size();
	}


	private int templatesStep = 0;
	private int templatesStepWithVoiceRecognition = 0;
	
	private void addProfilesWithMicParam() {
		if (configParameters.size() == 0) {
			return;
		}
		
		List<StructConfigParameters> listConfigParameters = new ArrayList<StructConfigParameters>();
		StructConfigParameters myStructConfigParameters = null;
		// Draining and re-adding keeps the loaded templates first and in order, ahead of the
		// copies added below.
		while((myStructConfigParameters = configParameters.poll()) != null){
			listConfigParameters.add(myStructConfigParameters);
		}
		int length = listConfigParameters.size();
		StructConfigParameters structConfig = null;
		for(int i=0;i<length;i++){
			structConfig = listConfigParameters.get(i);
			configParameters.add(structConfig);
		}
		templatesStepWithVoiceRecognition = length;

		// For this model the queue is replaced, so only the copies with the flag set to 0 remain.
		if (Build.MODEL.equalsIgnoreCase("sch-i400")) {
			configParameters = new ConcurrentLinkedQueue<StructConfigParameters>();
		}
		for(int i=0;i<length;i++){
			structConfig = listConfigParameters.get(i);
			// Clones each template so that changing the flag leaves the original template
			// unchanged.
			StructConfigParameters newStructConfig = structConfig.clone();
			newStructConfig.setUseVoiceRecognition((short)0);
			configParameters.add(newStructConfig);
			
		}
		
		templatesStep = configParameters.size();

	}


	/**
	 * With 6 templates this becomes true after the seventh getNextConfig call, one call past the
	 * last template.
	 */
	public boolean isSearchTemplatesFinished() {
		if (isSearchTemplatesWithVoiceRecognitionFinished())
			return true;
		else if (currentPermutationPosition == (templatesStep + 1))
			return true;
		return false;
	}

	private boolean isSearchTemplatesWithVoiceRecognitionFinished() {
		if (currentPermutationPosition == (templatesStepWithVoiceRecognition + 1)
				&& modelNumber != null && modelNumber.compareToIgnoreCase("sch-i400") == 0) {
			return true;
		}
		return false;
	}

	public void setModelNumber(String modelNumber) {
		this.modelNumber = modelNumber;
	}

	public int getProfileCount() {
		return totalPermutationCount;
	}


	/**
	 * While a total exists, the result is clamped to 1..99; for example, position 3 of 40 gives 7.
	 */
	public int getCurrentExecutionPercent() {
		int percent = 0;
		if (totalPermutationCount != 0) {
			percent = currentPermutationPosition * 100 / totalPermutationCount;
			if (percent == 0)
				percent = 1;
			else if (percent >= 100) {
				percent = 99;
			}			
		} 
		return percent;
	}

	/**
	 * The position advances even when the queue is empty and poll returns null.
	 */
	public StructConfigParameters getNextConfig () {
		currentPermutationPosition++;
		return configParameters.poll();
	}
	
}
