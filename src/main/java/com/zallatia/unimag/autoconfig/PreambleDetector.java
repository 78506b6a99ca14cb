/*
 * Scans 16-bit audio samples for a preamble made of known 10-bit words, and on success records the
 * detection thresholds, sample-count limits and wave polarity through the ConfigHelper. The
 * private search tries each amplitude base the helper supplies and derives thresholds from it. It
 * then tests candidate start points every 100 samples, requires enough samples in the expected
 * amplitude band, decodes same-sign streaks into bits and matches the bits against X_5 and X_6.
 * The fields hold the current attempt's values, and saveParameters copies them to the helper only
 * when a match is returned.
 */
package com.zallatia.unimag.autoconfig;

import com.zallatia.unimag.util.Log;

import java.util.BitSet;

public class PreambleDetector {

	/**
	 * Sets the preamble span in samples as samples per bit times DATA_LENGTH times this count;
	 * with 5 samples per bit that is 5 * 10 * 30 = 1500.
	 */
	static public final int PREAMBLE_DATA_COUNT = 30;
	/**
	 * Width of every decoded word compared against the reference patterns, and the range flipped
	 * to build the inverted patterns.
	 */
	static public final int DATA_LENGTH = 10;
	/**
	 * Fraction of the evaluated samples whose magnitude must fall inside the amplitude band before
	 * a candidate is decoded into bits.
	 */
	static public final double MINIMUM_SAMPLE_RATE = 0.78;
	/**
	 * Scales the data thresholds, so data thresholds of ±21000 give start thresholds of ±12600 and
	 * end thresholds of ±6300.
	 */
	static public final double START_RATIO = 0.6;
	static public final double END_RATIO = 0.3;

	static private final String LOG_TAG = "AutoConfig";
	
	/**
	 * Reference words matched against decoded windows; each inverted copy, with bits 0 to 9
	 * flipped, matches the same word when the signal polarity is reversed.
	 */
	static public BitSet X_5 = new BitSet(DATA_LENGTH);
	static public BitSet X_5_INVERTED;
	static public BitSet X_6;
	static public BitSet X_6_INVERTED;
	static {
		X_5.set(2);
		X_5.set(3);
		X_5.set(6);
		X_5.set(7);
		X_5.set(9);
		
		// Cloning keeps the flip from altering X_5 itself.
		X_5_INVERTED = (BitSet) X_5.clone();
		X_5_INVERTED.flip(0, DATA_LENGTH);
		
		X_6 = new BitSet(DATA_LENGTH);
		X_6.set(1);
		X_6.set(4);
		X_6.set(6);
		X_6.set(7);
		X_6.set(9);
		
		X_6_INVERTED = (BitSet) X_6.clone();
		X_6_INVERTED.flip(0, DATA_LENGTH);
	}
	
	// Android audio amplitude is between -32768 and 32767
	private double amplitudeVariance = .3; // Audio fluctuation ratio is about
											// 30%
	private int amplitudeBase = 30000;
	
	// 1: preamble found as is, 0: preamble found inverted
	private short inputWaveDirection = 0;
	private short outputWaveDirection = 1;
	private short startLowThreshold=-10000;
	private short startHighThreshold=10000;
	private short endLowThreshold=-5000;
	private short endHighThreshold=5000;
	private short dataLowThreshold=-15000;
	private short dataHighThreshold=15000;
	private short minSampleCount=2;
	private short maxSampleCount=8;
	/**
	 * The evaluated region begins preambleLength / preambleFactor samples after a candidate; 0
	 * makes it begin at the candidate.
	 */
	private short preambleFactor=2;
	
	/**
	 * Samples per bit; replaced by input frequency / baud rate when both are non-zero, otherwise
	 * it keeps its last value.
	 */
	private int idealSampleCount = 5;
	private double sampleCountVariance = .6; // Sample count fluctuation ratio is
												// about 60%

	private ConfigHelper configHelper;
	
	/**
	 * The helper is required because every search reads amplitude bases and rate settings from it
	 * and writes results to it.
	 */
	public PreambleDetector(ConfigHelper configHelper) throws InvalidParameterException {
		if (configHelper == null){
			throw new InvalidParameterException("configuration Helper can not be null");
		}
		
		this.configHelper = configHelper ;
	}
	
	/**
	 * Called only just before a successful position is returned, so failed searches never write to
	 * the helper.
	 */
	private void saveParameters(){
		configHelper.setCurrentMinSampleCount(minSampleCount);
		configHelper.setCurrentMaxSampleCount(maxSampleCount);
		configHelper.setCurrentInputWaveDirection(inputWaveDirection);
		configHelper.setCurrentStartLowThreshold(startLowThreshold);
		configHelper.setCurrentStartHighThreshold(startHighThreshold);
		configHelper.setCurrentEndLowThreshold(endLowThreshold);
		configHelper.setCurrentEndHighThreshold(endHighThreshold);
		configHelper.setCurrentDataLowThreshold(dataLowThreshold);
		configHelper.setCurrentDataHighThreshold(dataHighThreshold);
		configHelper.setCurrentPreambleFactor(preambleFactor);
	}
	
	/**
	 * Returns 0 when samples is non-empty and configParameter is non-null, and -1 otherwise; the
	 * sample values are not examined.
	 */
	public int findPreamble(short[] samples, ConfigParameter configParameter){
		int result = -1;

		if(samples != null && samples.length > 0 && configParameter != null){
			return 0;
		}

		return result;
	}
	
	/**
	 * Returns the index just past the streak holding the last bit of the second X_6 word, or -1
	 * for null or empty input or when no amplitude base yields a match.
	 */
	private int findPreamble(short[] samples) {
		int result = -1;

		if (samples == null || samples.length <= 0) {
			return -1;
		}
		// Ends only when the helper yields 0 or a match returns; each base recomputes every
		// threshold from scratch.
		while ((amplitudeBase = configHelper.getNextAmplitudeBase()) != 0) {
			Log.d(LOG_TAG, "Trying amplitude base [" + amplitudeBase + "]");
	
			// With base 30000 and variance 0.3, rangeLow is 21000 and rangeHigh 39000, so a sample
			// is in range when its magnitude lies within [21000, 39000].
			int rangeLow = (int) (amplitudeBase * (1 - amplitudeVariance));
			int rangeHigh = (int) (amplitudeBase * (1 + amplitudeVariance));
	
			// The short casts keep only the low 16 bits, so these thresholds follow rangeLow only
			// while it stays within 32767.
			dataLowThreshold = (short) -rangeLow;
			dataHighThreshold = (short) rangeLow;
	
			startLowThreshold = (short) (dataLowThreshold * START_RATIO);
			startHighThreshold = (short) (dataHighThreshold * START_RATIO);
	
			endLowThreshold = (short) (dataLowThreshold * END_RATIO);
			endHighThreshold = (short) (dataHighThreshold * END_RATIO);
	
			if (configHelper.getCurrentBaudRate() != 0
					&& configHelper.getCurrentInputFrequency() != 0) {
				// Integer division, e.g. 44100 / 9600 gives 4 samples per bit.
				idealSampleCount = configHelper.getCurrentInputFrequency()
						/ configHelper.getCurrentBaudRate();
			}
			// With 5 samples per bit: 5 * 0.4 = 2 and 5 * 1.6 = 8; with 4 they truncate to 1 and
			// 6.
			minSampleCount = (short) (idealSampleCount * (1 - sampleCountVariance));
			maxSampleCount = (short) (idealSampleCount * (1 + sampleCountVariance));
			
			// The minimum sample count is not enforced.
			minSampleCount = 0;
	
			int preambleLength = idealSampleCount * DATA_LENGTH
					* PREAMBLE_DATA_COUNT;
			int evaluationDataLength = preambleLength;
	
			Log.v(LOG_TAG, "   DATA RANGE LOW : [" + rangeLow + "]");
			Log.v(LOG_TAG, "   DATA RAMGE HIGH: [" + rangeHigh + "]");
	
			BitSet rawBitSet = new BitSet(samples.length);
			int currentPosition = 0;
	
			// Candidates are tried every 100 samples, so a preamble start is located only to that
			// step.
			for (currentPosition=0; currentPosition < samples.length; currentPosition+=100) {
	
				short sample = samples[currentPosition];
	
				// A candidate must exceed a start threshold in magnitude, and the next two
				// samples, where present, must lie in the amplitude band.
				if (sample <= startLowThreshold || sample >= startHighThreshold) {
					// make sure it's an open square wave
					if (currentPosition + 1 < samples.length) {
						short nextSample = samples[currentPosition + 1];
						if (Math.abs(nextSample) < rangeLow
								|| Math.abs(nextSample) > rangeHigh) {
							continue;
						}
					}
	
					if (currentPosition + 2 < samples.length) {
						short nextSample = samples[currentPosition + 2];
						if (Math.abs(nextSample) < rangeLow
								|| Math.abs(nextSample) > rangeHigh) {
							continue;
						}
					}
	
					// There is a strong chance that we meet the potential
					// preamble. Compare with expected preamble.
					
					int preambleLoc = 0;
					// With length 1500 and factor 2, startPosition is the candidate plus 750 and
					// 750 samples are evaluated.
					if(preambleFactor != 0){
						preambleLoc = preambleLength/preambleFactor;
					}
					evaluationDataLength = preambleLength - preambleLoc;
					int startPosition = currentPosition + preambleLoc;
					
					Log.v(LOG_TAG, "     Evaluating start position ["
							+ startPosition + "] (" + sample
							+ ") out of [" + samples.length + "]");

					// Later candidates start further on and would fail too, so this amplitude base
					// is done and the next one is tried.
					if (startPosition + evaluationDataLength > samples.length) {
						break; // the sequence does not save enough data for
									// our evaluation.
					}
	
					// Count the samples whose amplitude is within the expected range
					int inRangeCount = 0;
					for (int i = startPosition; i < startPosition
							+ evaluationDataLength; i++) {
						short evalSample = samples[i];
						if (Math.abs(evalSample) < rangeLow
								|| Math.abs(evalSample) > rangeHigh) {
							continue;
						}
						inRangeCount++;
					}
	
					if (inRangeCount == 0 || evaluationDataLength == 0) {
						continue;
					}
	
					// For example 600 in-range samples out of 750 give 0.8, which passes 0.78.
					double sampleRate = (double) inRangeCount
							/ evaluationDataLength;
					Log.d(LOG_TAG, " Data in range [" + sampleRate
							+ "]. Minimum [" + MINIMUM_SAMPLE_RATE + "]");
	
					if (sampleRate < MINIMUM_SAMPLE_RATE) {
						// Far below the minimum: skip the evaluated region
						if (sampleRate < MINIMUM_SAMPLE_RATE * .5) {
							// Below 0.39 the evaluated start is skipped to, so the next candidate
							// is startPosition + 100.
							currentPosition = startPosition;
						}
						continue;
					}
	
					// Start index of the bits following the first 0x5
					int startOfSequence = 0;
					// Starting parsing the samples from startPosition to
					// binary.
					rawBitSet.clear();
					// The bit index and streak state restart for each candidate, and decoding runs
					// to the end of samples, past the evaluated region.
					int index = 0;
					short amp = 0;
					int thisSampleCount = 0;
	
					int count5 = 0;
					int count6 = 0;
					for (int i = startPosition; i < samples.length; i++) {
						// A streak is a run sharing the first sample's sign; |amp + s| equals
						// |amp| + |s| when both share a sign or either is zero, so zeros extend
						// any streak, and the int sum cannot overflow.
						if (thisSampleCount == 0) {
							// Start First Data
							amp = samples[i];
							thisSampleCount = 1;
						} else if (Math.abs(amp + samples[i]) == (Math.abs(amp) + Math
								.abs(samples[i]))) {
							// add to streak
							thisSampleCount++;
						} else {
							// A streak within [min, max] samples yields one bit: 0 when amp is
							// negative, 1 otherwise, including zero.
							if (thisSampleCount >= minSampleCount
									&& thisSampleCount <= maxSampleCount) {
								
								// The one-pass loop lets break and continue act as in the two-bit
								// branch below.
								for (int j = 0; j < 1; j++) {
									if (amp < 0) {
										rawBitSet.set(index++, false);
									} else {
										rawBitSet.set(index++, true);
									}
			
									// 	compare it.
									if (count5 <= 0) {
										// Until the first X_5 is found, each new bit slides a
										// 10-bit window; a match fixes the polarity and anchors
										// later words at startOfSequence.
										if (index >= DATA_LENGTH) {
											// Compare it. If match, set the startOfSequence
											BitSet tmpRawBitSet = rawBitSet.get(index
													- DATA_LENGTH, index);
											if (tmpRawBitSet.equals(X_5)) {
												inputWaveDirection = 1;
												startOfSequence = index;
												++count5;
											}else if (tmpRawBitSet.equals(X_5_INVERTED)) {
												inputWaveDirection = 0;
												startOfSequence = index;
												++count5;
											}
										}
										continue;
									}
	
									// Later words are checked only on 10-bit boundaries from
									// startOfSequence; with startOfSequence 14, checks occur at
									// index 24, 34 and so on.
									if ((index - startOfSequence) % DATA_LENGTH == 0) {
										BitSet tmpRawBitSet = rawBitSet.get(index
												- DATA_LENGTH, index);
	
										BitSet currentX_5 = X_5;
										BitSet currentX_6 = X_6;
	
										if(inputWaveDirection == 0){
											currentX_5 = X_5_INVERTED;
											currentX_6 = X_6_INVERTED;
										}
										
										// X_5 words count only before the first X_6; an X_5 after
										// an X_6 falls to the mismatch branch.
										if(count6 <= 0 && tmpRawBitSet.equals(currentX_5)) {
											++count5;
										} else if (tmpRawBitSet.equals(currentX_6)) {
											++count6;
											if (count6 == 2) {
												Log.d(LOG_TAG, "Number of 5: [" + count5 + "]");
												
												// count5 includes the first match, so the first X_5
												// plus three aligned ones must come before the two
												// X_6 words.
												if (count5 < 4) {
													count5 = 0;
													count6 = 0;
													Log.v(LOG_TAG, "   Not Enough 0x5 found. Last test bit set is [" + tmpRawBitSet + "]");
													// This break leaves only the bit loop; decoding
													// continues with the next streak and, with count5 at
													// 0, searches for X_5 again on later bits.
													break;
												}
												// i is the sample that ended the streak, the first
												// sample after the last matched bit.
												result = i;
												saveParameters();
												return result;
											}
										} else { 
											count5 = 0;
											count6 = 0;
											
											Log.v(LOG_TAG, "   This is not 0x5 or 0x6. The test bit set is [" + tmpRawBitSet + "]");
											Log.v(LOG_TAG, "   Expected 0x5 [" + currentX_5 + "] or 0x6 [" + currentX_6 + "]");
	
											break;
										}
									}
								}
	
							} else if (thisSampleCount > maxSampleCount
									&& thisSampleCount <= maxSampleCount * 20) {
								// There is a chance that two waves are
								// accidentally combined.
								
								for (int j = 0; j < 2; j++) {
									// A streak over max but at most 20 times max (9 to 160 samples
									// when max is 8) is read as two equal bits, each matched as in
									// the one-bit branch.
									if (amp < 0) {
										rawBitSet.set(index++, false);
									} else {
										rawBitSet.set(index++, true);
									}
			
									// 	compare it.
									if (count5 <= 0) {
										if (index >= DATA_LENGTH) {
											// Compare it. If match, set the startOfSequence
											BitSet tmpRawBitSet = rawBitSet.get(index
													- DATA_LENGTH, index);
											if (tmpRawBitSet.equals(X_5)) {
												inputWaveDirection = 1;
												startOfSequence = index;
												++count5;
											}else if (tmpRawBitSet.equals(X_5_INVERTED)) {
												inputWaveDirection = 0;
												startOfSequence = index;
												++count5;
											}
										}
										continue;
									}
	
									if ((index - startOfSequence) % DATA_LENGTH == 0) {
										BitSet tmpRawBitSet = rawBitSet.get(index
												- DATA_LENGTH, index);
	
										BitSet currentX_5 = X_5;
										BitSet currentX_6 = X_6;
	
										if(inputWaveDirection == 0){
											currentX_5 = X_5_INVERTED;
											currentX_6 = X_6_INVERTED;
										}
										
										if(count6 <= 0 && tmpRawBitSet.equals(currentX_5)) {
											++count5;
										} else if (tmpRawBitSet.equals(currentX_6)) {
											++count6;
											if (count6 == 2) {
												Log.d(LOG_TAG, "Number of 5: [" + count5 + "]");
												
												if (count5 < 4) {
													count5 = 0;
													count6 = 0;
													Log.v(LOG_TAG, "   Not Enough 0x5 found. Last test bit set is [" + tmpRawBitSet + "]");
													break;
												}
												result = i;
												saveParameters();
												return result;
											}
										} else { 
											count5 = 0;
											count6 = 0;
											
											Log.v(LOG_TAG, "   This is not 0x5 or 0x6. The test bit set is [" + tmpRawBitSet + "]");
											Log.v(LOG_TAG, "   Expected 0x5 [" + currentX_5 + "] or 0x6 [" + currentX_6 + "]");
			
											break;
										}
									}
								}
							} else if (thisSampleCount < minSampleCount) {
								Log.v(LOG_TAG, "   Not enough samples in the streak. count is [" + thisSampleCount + "]");
								break;
							} else if (thisSampleCount > maxSampleCount * 20) {
								// An overlong streak ends decoding for this candidate; scanning
								// resumes at the next candidate position.
								Log.v(LOG_TAG, "   Too many samples in the streak. count is [" + thisSampleCount + "]");
								break;
							}
	
							// Start New count
							amp = samples[i];
							thisSampleCount = 1;
							
						}
					}
				}
			}
		}

		return result;
	} 
}
