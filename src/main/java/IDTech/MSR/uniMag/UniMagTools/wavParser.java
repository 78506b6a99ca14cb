/*
 * Turns a buffer of 16-bit audio samples into decoded bytes and hands them to a
 * uniMagSDKToolsHelper. wavDataParser first cuts out the span whose samples cross highThreshold or
 * lowThreshold, holding spans that touch the buffer's right edge in _listData so they can be
 * joined with the next buffer. wavgetDataFromWaveParser then finds the end of a run of repeated
 * preamble units followed by a stop pattern, may narrow the thresholds to half the measured
 * amplitude, and decodes the rest by half-wave length with the decoder picked by iParserSwithch.
 * The thresholds, the minNum/maxNum half-wave bounds and the rates must be set through the setters
 * before parsing, and one instance carries state between calls. Optionally each analysed span is
 * saved as a WAV file in the log folder after older captures are pruned; convertBBWave is a
 * separate helper that squares a waveform to ±30000.
 */
package IDTech.MSR.uniMag.UniMagTools;

import android.os.Build;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class wavParser {

	/**
	 * Returns the sample index where payload decoding should start, or -1. It scans for the first
	 * sample beyond a threshold, skips preAmbleLen/5 samples, and accepts that spot only if a
	 * window of evaluate_num samples sits mostly near its own positive and negative peaks. It then
	 * repeatedly decodes 10 half-wave symbols and compares them to oneByteArray_Bw; exact matches
	 * count as preamble units, and the first non-match must be within one symbol of stopCharArray
	 * and must follow at least one unit.
	 */
	private int wavPreAmbleProcess(short[] adBytes, int length) {
		// The cast binds to the quotient before the multiplications: frequenceAudio 48000 and
		// baudRate 9600 give 5 * 15 * 20 = 1500, so the amplitude window starts 300 samples past
		// the first loud sample.
		int preAmbleLen = (int) ((float) frequenceAudio / baudRate) * 15 * 20;
		double Apm_Variation = 0.4;
		double device_Apm_Hg = 0, device_Apm_lw = 0;
		double neg_device_Apm_Hg = 0, neg_device_Apm_lw = 0;
		short device_Apm_Base_Low = 0, device_Apm_Base_High = 0;
		int preAmbleUnitLengthInBit = 10;
		// With the default 48000 and 9600 this gives 5 samples per bit, and the line below gives
		// 50 samples per 10-bit unit.
		int samplePerBit = sampleRate / baudRate;
		int BitsSamples = preAmbleUnitLengthInBit * sampleRate / baudRate;
		// Integer arithmetic makes this 1, so a preamble unit must match exactly (distance below
		// 1) while the stop character may differ in one symbol (distance at most 1).
		double correlationThresh = preAmbleUnitLengthInBit * 10 / 100;
		int counter = 0, counter2 = 0, counter3 = 0, counter2_last = 0;
		int positive_num = 0, negative_num = 0, outlier_num = 0;
		// Length of the amplitude window; 48000/9600 gives 5 * 10 = 50 samples.
		int evaluate_num = (int) ((float) frequenceAudio / baudRate) * 10;
		// expected preamble unit and stop character bit patterns
		short[] oneByteArray_Bw = {1, 1, 0, 0, 1, 1, 0, 0, 1, 0};
		short[] stopCharArray = {1, 0, 1, 1, 0, 1, 0, 0, 1, 0};
		short[] oneByteArray_Fw = new short[preAmbleUnitLengthInBit];
		boolean foundPreAmble = false;

		// The outer scan advances one sample at a time; a failed amplitude test first jumps it to
		// the end of the skipped span.
		do {
			if (adBytes[counter] > highThreshold || adBytes[counter] < lowThreshold) {
				counter2 = counter + preAmbleLen / 5;
				counter3 = counter2;
				// The amplitude window must fit inside the buffer, otherwise no preamble can be
				// confirmed.
				if (counter2 + evaluate_num >= length)
					return -1;

				positive_num = 0;
				negative_num = 0;
				outlier_num = 0;

				// amplitude range of the evaluated window
				short maxValue = adBytes[counter2], minValue = adBytes[counter2];
				for (int i = counter2; i < counter2 + evaluate_num; i++) {
					short currentValue = adBytes[i];
					if (currentValue > maxValue) maxValue = currentValue;
					if (currentValue < minValue) minValue = currentValue;
				}
				// Kept for wavDynamicAdjustThreshold, which halves them into new thresholds.
				currentMaxAmp = maxValue;
				currentMinAmp = minValue;
				// Bases sit at the window extremes divided by 1.4 and pushed 5 further out; a
				// maximum of 14000 gives a base of 10005.
				device_Apm_Base_High = (short) ((float) maxValue / 1.4 + 5.0);
				device_Apm_Base_Low = (short) ((float) minValue / 1.4 - 5.0);

				// accepted amplitude bands for the positive and the negative half-waves
				if (device_Apm_Base_High > 0) {
					device_Apm_Hg = device_Apm_Base_High * (1.0 + Apm_Variation);
					device_Apm_lw = device_Apm_Base_High * (1.0 - Apm_Variation);
				} else {
					device_Apm_lw = device_Apm_Base_High * (1.0 + Apm_Variation);
					device_Apm_Hg = device_Apm_Base_High * (1.0 - Apm_Variation);
				}
				if (device_Apm_Base_Low > 0) {
					neg_device_Apm_Hg = device_Apm_Base_Low * (1.0 + Apm_Variation);
					neg_device_Apm_lw = device_Apm_Base_Low * (1.0 - Apm_Variation);
				} else {
					neg_device_Apm_lw = device_Apm_Base_Low * (1.0 + Apm_Variation);
					neg_device_Apm_Hg = device_Apm_Base_Low * (1.0 - Apm_Variation);
				}

				for (int i = counter2; i < counter2 + evaluate_num; i++) {
					if (adBytes[i] > device_Apm_lw && adBytes[i] < device_Apm_Hg)
						positive_num++;
					else if (adBytes[i] > neg_device_Apm_lw && adBytes[i] < neg_device_Apm_Hg)
						negative_num++;
					else
						outlier_num++;
				}

				// Accept only a steady two-sided wave: at least 20% of samples in each band and at
				// most 20% in neither; with 50 samples that is 10, 10 and 10.
				if (positive_num >= 0.2 * evaluate_num && negative_num >= 0.2 * evaluate_num
						&& outlier_num <= 0.2 * evaluate_num) {
					// Each pass aligns to a crossing, decodes one 10-symbol unit and classifies
					// it; the loop ends only by a return or when alignment stops moving counter2.
					while (true) {
						// align counter2 to the nearest zero crossing before it
						int evalPeriod = 2 * BitsSamples;
						// The backward search covers at most two units and is clipped at the
						// buffer start.
						if (counter2 - evalPeriod < 0)
							evalPeriod = counter2;
						short preambleThreshold = 0;
						for (int x = counter2 - 1; x >= counter2 - evalPeriod; x--) {
							int z = 0;
							// Switch 0 aligns to a negative-to-positive crossing, accepted when,
							// over the 2*samplePerBit samples ending at it, negatives minus the
							// others is at most samplePerBit; other switch values mirror this for
							// a positive-to-negative crossing with a strict bound.
							if (iParserSwithch == 0) {
								if (adBytes[x] < preambleThreshold && adBytes[x + 1] > preambleThreshold) {
									for (int y = x; y > x - 2 * samplePerBit; y--) {
										if (adBytes[y] < preambleThreshold) z++;
										else z--;
									}
									if (z <= samplePerBit) {
										counter2 = x + 1;
										break;
									}
								}
							} else if (adBytes[x] > preambleThreshold && adBytes[x + 1] < preambleThreshold) {
								for (int y = x; y > x - 2 * samplePerBit; y--) {
									if (adBytes[y] > preambleThreshold) z++;
									else z--;
								}
								if (z < samplePerBit) {
									counter2 = x + 1;
									break;
								}
							}
						}
						// If alignment did not move the start since the last pass, leave this loop
						// and let the outer scan continue from counter.
						if (counter2 == counter2_last)
							break;
						counter2_last = counter2;

						int k = 0;
						// One unit plus one bit of slack must fit in the buffer.
						if (counter2 + BitsSamples + samplePerBit >= length) {
							oneByteArray_Fw = null;
							return -1;
						}

						// decode one preamble unit from the half-wave lengths
						int i = counter2;
						// Each iteration measures one same-sign run from i; zero samples extend
						// the run without counting toward runLength.
						while (i < counter2 + BitsSamples + samplePerBit) {
							int runLength = 0;
							short Pos_Neg_Indicator = (short) (adBytes[i] > 0 ? 1 : -1);
							int j = i;
							while (j <= adBytes.length - 1
									&& (adBytes[j] == 0 || adBytes[j] * Pos_Neg_Indicator > 0)) {
								if (adBytes[j] != 0) runLength++;
								j++;
							}
							if (j <= adBytes.length - 1) {
								// A run strictly between minNum and maxNum samples yields one
								// symbol; any other length yields two copies of its sign, or only
								// one when two would reach the unit length.
								if (runLength > minNum && runLength < maxNum) {
									oneByteArray_Fw[k] = Pos_Neg_Indicator;
									k++;
								} else {
									oneByteArray_Fw[k] = Pos_Neg_Indicator;
									if (k + 2 < preAmbleUnitLengthInBit) {
										oneByteArray_Fw[k + 1] = Pos_Neg_Indicator;
										k += 2;
									} else {
										k++;
									}
								}
								// Resume at the run's last sample; the i++ below then lands on the
								// next run's first sample.
								i = j - 1;
							}
							// Once ten symbols exist, signs become bits: positive is 1 and
							// negative 0 for switch 0, inverted for any other switch value.
							if (k >= preAmbleUnitLengthInBit) {
								for (int m = preAmbleUnitLengthInBit - 1; m >= 0; m--) {
									if (oneByteArray_Fw[m] == 1)
										oneByteArray_Fw[m] = (short) (iParserSwithch == 0 ? 1 : 0);
									else
										oneByteArray_Fw[m] = (short) (iParserSwithch == 0 ? 0 : 1);
								}
								break;
							}
							i++;
						}

						// Hamming distance from the expected preamble unit.
						int xorResult = 0;
						for (k = 0; k < preAmbleUnitLengthInBit; k++) {
							xorResult += oneByteArray_Bw[k] ^ oneByteArray_Fw[k];
						}
						if (!(xorResult < correlationThresh)) {
							// not a preamble unit: it has to be the stop character
							xorResult = 0;
							for (k = 0; k < preAmbleUnitLengthInBit; k++) {
								xorResult += stopCharArray[k] ^ oneByteArray_Fw[k];
							}
							if (xorResult > correlationThresh) {
								oneByteArray_Fw = null;
								return -1;
							}
							// The returned start skips the stop character and one more unit:
							// counter3 is where the stop character began, and 2 * 50 = 100 samples
							// are added at the defaults.
							if (foundPreAmble)
								return counter3 + 2 * BitsSamples;
							oneByteArray_Fw = null;
							return -1;
						}
						// Matched a preamble unit: the next unit starts right after the tenth run,
						// and counter3 remembers it as a possible stop character start.
						counter2 = i + 1;
						counter3 = counter2;
						Arrays.fill(oneByteArray_Fw, (short) 0);
						foundPreAmble = true;
					}
				} else {
					// Failed amplitude test: resume the scan after the skipped span.
					counter = counter2;
					Arrays.fill(oneByteArray_Fw, (short) 0);
				}
			}
		} while (++counter < length);
		oneByteArray_Fw = null;
		return -1;
	}

	/**
	 * Only when both thresholds lie between 1000 and 20000 in magnitude are they replaced by half
	 * of the last window's extremes, e.g. 14000 and -13000 give 7000 and -6500. The new values
	 * persist for later calls.
	 */
	private void wavDynamicAdjustThreshold() {
		if (highThreshold < 20000 
				&& lowThreshold > -20000
				&& highThreshold > 1000
				&& lowThreshold < -1000)
		{
			highThreshold = (short) (currentMaxAmp/2);
			lowThreshold = (short) (currentMinAmp/2);
		}
	}
	public void set_Low(short _Low) {
		this._Low = _Low;
	}

	public void set_High(short _High) {
		this._High = _High;
	}

	public void set__Low(short __Low) {
		this.__Low = __Low;
	}

	public void set__High(short __High) {
		this.__High = __High;
	}

	public void sethighThreshold(short highThreshold) {
		this.highThreshold = highThreshold;
	}

	public void setlowThreshold(short lowThreshold) {
		this.lowThreshold = lowThreshold;
	}

	public void setdevice_Apm_Base(double device_Apm_Base) {
		this.device_Apm_Base = device_Apm_Base;
	}

	/**
	 * minNum and maxNum are exclusive bounds, in samples, for a short half-wave in every decoder;
	 * with both left at 0 no half-wave counts as short.
	 */
	public void setMin(short min) {
		this.minNum = min;
	}

	public void setMax(short max) {
		this.maxNum = max;
	}

	/**
	 * Used with baudRate for the per-bit and per-unit sample counts in preamble decoding;
	 * frequenceAudio, set separately, drives the skip and window lengths and the saved WAV header.
	 */
	public void setSampleRate(int sampleRate) {
		this.sampleRate = sampleRate;
	}
	public void setBaudRate(int baudRate) {
		this.baudRate = baudRate;
	}

	public void setPreAmbleFactor(short preAmbleFactor) {
		this.preAmbleFactor = preAmbleFactor;
	}

	/**
	 * Finds the loud span in one buffer and returns it, a join of spans held from earlier calls,
	 * or null while a span is still open at the right edge. Spans ending within 15 samples of the
	 * end are stored in _listData with _LastFlag set; a span starting within the first 10 samples
	 * is taken as the continuation of a stored one. If no loud sample is found, stored spans are
	 * joined and returned.
	 */
	private short[] wavSearchData(short[] byteWaveData, int length) {
		
		boolean foundStart = false;
		boolean noString = true;
		boolean bFindEndWithValidateData=false;
		int counter = 0;
		int startPosition = 0;
		int swipeLenth = 0;

		// Scans forward until a start is found or the end is reached; the next pass, with
		// foundStart set, decides what to return.
		while (true) {
			if (foundStart) {
				if (!noString) {
					int indexEnd10=0;
					// Searches backward for the last loud sample after the start, so quiet gaps
					// inside a swipe do not cut it short.
					for (indexEnd10 = length - 1; indexEnd10 > startPosition; indexEnd10--) {
						if (byteWaveData[indexEnd10] < lowThreshold
								|| byteWaveData[indexEnd10] > highThreshold ) {
							bFindEndWithValidateData=true;
							break;
						}
					}
					
					if (bFindEndWithValidateData && indexEnd10 > startPosition + swipeLenth)
					{
						swipeLenth = indexEnd10 - startPosition;
					}
					
					// A start within the first 10 samples marks the span as touching the left
					// edge, so it may continue the previous buffer's span.
					if (startPosition < 10)
					{
						_LeftFlag = true;
					}
					else
					{
						_LeftFlag = false;
					}
					// An end within 15 samples of the buffer end is stretched to the end and
					// flagged, so the span waits for the next buffer.
					if (swipeLenth + startPosition > length - 15) {
						swipeLenth = length - startPosition;
						_RightFlag = true;
					} else {
						_RightFlag = false;
					}

					// A span from an earlier buffer is waiting in _listData.
					if (_LastFlag) {

						if (_LeftFlag) {
							// The span covers the whole buffer: append it and keep waiting.
							if (_RightFlag) {
								short[] wavValidateData = new short[swipeLenth];
								System.arraycopy(byteWaveData,
										startPosition, wavValidateData, 0,
										swipeLenth);
								_listData.add(wavValidateData);
								_LastFlag = true;
								return null;
							} else {
								short[] wavValidateData = new short[swipeLenth];
								System.arraycopy(byteWaveData,
										startPosition, wavValidateData, 0,
										swipeLenth);
								_listData.add(wavValidateData);
								
								// The left-edge span completes the stored one: join all fragments
								// in order and return them.
								int totaoLen = 0;
								for (int i = 0; i < _listData.size(); i++) {
									totaoLen = totaoLen + _listData.get(i).length;
								}
								_LastFlag = false;
								if (totaoLen > 0 ) {
									short[] theData = new short[totaoLen];
									int totaoLenEx = 0;
									for (int i = 0; i < _listData.size(); i++) {
										System.arraycopy(_listData.get(i), 0,
												theData, totaoLenEx,
												_listData.get(i).length);
										totaoLenEx = totaoLenEx + _listData.get(i).length;
									}
									_listData.clear();
									return theData;

								} else {
									return null;
								}
							}
						} else {
							// This span does not continue the stored one, so the stored fragments
							// are decoded on their own; their bytes reach the helper only through
							// wavgetDataFromWaveParser, which logs them with the X_ prefix. The
							// current span is then handled as a fresh one.
							_LastFlag = false;
							int totaoLen = 0;
							for (int i = 0; i < _listData.size(); i++) {
								totaoLen = totaoLen + _listData.get(i).length;
							}
							if (totaoLen > 0 ) {
								short[] theData = new short[totaoLen];
								int totaoLenEx = 0;
								for (int i = 0; i < _listData.size(); i++) {
									System.arraycopy(_listData.get(i), 0,
											theData, totaoLenEx,
											_listData.get(i).length);
									totaoLenEx = totaoLenEx + _listData.get(i).length;
								}
								wavgetDataFromWaveParser(theData, theData.length, false);
								_listData.clear();
								theData = null;
							}
							
							if (_RightFlag) {
								short[] wavValidateData = new short[swipeLenth];
								System.arraycopy(byteWaveData,
										startPosition, wavValidateData, 0,
										swipeLenth);
								_listData.add(wavValidateData);
								_LastFlag = true;
								return null;
							} else {
								short[] theData = new short[swipeLenth];
								System.arraycopy(byteWaveData,
										startPosition, theData, 0,
										swipeLenth);
								_LastFlag = false;
								return theData;
							}

						}
					} else {
						if (_RightFlag) {
							short[] wavValidateData = new short[swipeLenth];
							System.arraycopy(byteWaveData,
									startPosition, wavValidateData, 0,
									swipeLenth);
							_listData.add(wavValidateData);
							_LastFlag = true;
							return null;
						} else {
							short[] theData = new short[swipeLenth];
							System.arraycopy(byteWaveData,
									startPosition, theData, 0,
									swipeLenth);
							_LastFlag = false;
							return theData;
						}

					}
				} else {
					// No loud sample in this buffer: flush any stored fragments as one span.
					if (_listData.size() > 0) {
						int totaoLen = 0;
						for (int i = 0; i < _listData.size(); i++) {
							totaoLen = totaoLen + _listData.get(i).length;
						}
						if (totaoLen > 0) {
							short[] theData = new short[totaoLen];
							int totaoLenEx = 0;
							for (int i = 0; i < _listData.size(); i++) {
								System.arraycopy(_listData.get(i), 0,
										theData, totaoLenEx,
										_listData.get(i).length);
								totaoLenEx = totaoLenEx + _listData.get(i).length;
							}
							_LastFlag = false;
							
							if (_mReaderHelper != null)
								_mReaderHelper.WriteLogIntoFile("No string: old data return= "+_listData.size());
							_listData.clear();
							return theData;
						}
					}
				}
				break;
			}
			// counter is incremented before the first test, so index 0 is never checked.
			if (!foundStart)
				counter = counter + 1;

			// Fewer than 10 samples left: treat the buffer as having no span.
			if (counter + 10 > length) {
				foundStart = true;
				noString = true;
				continue;
			}

			if (byteWaveData[counter] < lowThreshold || byteWaveData[counter] > highThreshold) {
				// The span starts one sample before the first loud one.
				startPosition = counter - 1;
				boolean foundEnd = false;
				// The end search begins 28 samples in (20 plus the first step of 8) and steps by
				// 8, ending the span at the first 8 consecutive samples strictly inside both
				// thresholds; coming within 10 of the end makes the span run to the buffer end.
				int counter2 = startPosition + 20;
				while (!foundEnd) {
					if (!foundEnd) {
						counter2 = counter2 + 8;
					}
					if (counter2 + 10 > length) {
						foundEnd = true;
						noString = false;
						swipeLenth = length - startPosition;
						continue;
					}

					if (byteWaveData[counter2] < highThreshold
							&& byteWaveData[counter2] > lowThreshold
							&& byteWaveData[counter2 + 1] < highThreshold
							&& byteWaveData[counter2 + 1] > lowThreshold
							&& byteWaveData[counter2 + 2] < highThreshold
							&& byteWaveData[counter2 + 2] > lowThreshold
							&& byteWaveData[counter2 + 3] < highThreshold
							&& byteWaveData[counter2 + 3] > lowThreshold
							&& byteWaveData[counter2 + 4] < highThreshold
							&& byteWaveData[counter2 + 4] > lowThreshold
							&& byteWaveData[counter2 + 5] < highThreshold 
							&& byteWaveData[counter2 + 5] > lowThreshold
							&& byteWaveData[counter2 + 6] < highThreshold 
							&& byteWaveData[counter2 + 6] > lowThreshold
							&& byteWaveData[counter2 + 7] < highThreshold
							&& byteWaveData[counter2 + 7] > lowThreshold) {
						swipeLenth = counter2 - startPosition;
						foundEnd = true;
						noString = false;
					}									
				}
				foundStart = true;
			}
		}
		return null;
	}
	/**
	 * When on, every analysed span is saved through writethedata, which needs the helper and the
	 * log path set.
	 */
	public void setSaveLogEnable(boolean bSaveLog)
	{
		_bSaveLog = bSaveLog;
	}
	
	/**
	 * Decoder used when iParserSwithch is 1; it follows the same frame and nibble rules as
	 * wavDataParser2Byte with the polarities swapped.
	 */
	private byte[] wavDataParser2S(short[] wavData, int length)
	{
			short[] theBytes = new short[length];
			System.arraycopy(wavData, 0, theBytes, 0, length);
			List<Byte> decodedBytes = new ArrayList<Byte>();
			theBytes[length-1]=0;
			int step;
			// Decoding starts on the first sample below lowThreshold.
			for (step = 0; step < length; step++) {
				if (theBytes[step] < lowThreshold ) break;
			}
			
			step = step - 1;
			
			if (step >= length) return null;
			byte currentByte = 0x00;
			boolean bitStart=true;
			boolean bitStop =false;
	        int bitCounter = 1;	
	        int position=-1;	        
	        boolean is0 = true;		// true: in a 0 waveform ; false: in a 1 waveform
	        boolean bit2 = false, bit8 = false, bit32 = false, bit128 = false;

			int loudSampleCount = 0, firstHalf=0;
			boolean isFirstHalf=true;
	        short num=0;	        
	        for(int y=step + 1; y<length; y++)
	        {        		
	        	position++;
	        	if (bitCounter>10)
	        	{
	        		y=length;
	        		break;
	        	}
	        	num=theBytes[y];
	        	if (is0)
	        	{
	        		// While is0 is set, a half-wave ends on a rise above highThreshold, the
	        		// reverse of wavDataParser2Byte.
	        		if (num > highThreshold) 
	        		{
	        			is0 = false; 
		        		if ( (position > minNum) && (position < maxNum) ) {
		        			// got 1
		        			switch (bitCounter) {
			        		case 0: bitStart = false; break;
			        		case 2: bit2 = true; break;
			        		case 4: bit8 = true; break;
		        			case 6: bit32 = true; break;
		        			case 8: 
			        			bit128 = true; 
			        			loudSampleCount = 0;
			    				for (int i = 0; i < maxNum+2; i++) {
			    					if (i+y < length && theBytes[i + y] > highThreshold ) loudSampleCount++;
			    				}
			    				if (loudSampleCount >= maxNum) { y = y + loudSampleCount/2; bitStop = true; bitCounter++; }
			    				break;
		        			case 9: bitStop = true; break;
		        			default: break;
			        		}
			        		bitCounter++;			        		
		        		} else {
		        			// got 0
			        		switch (bitCounter) {
			        		case 0: bitStart = true; break;				// got 00, the start bit
			        		case 1: bit2 = true; break;					// got 01, 1'st bit, it is a reversed BYTE!!!!!!!
			        		case 2: bit2 = false; break;				// got 000
			        		case 3: bit8 = true; break;					// got 001, 3'rd bit
			        		case 4: bit8 = false; break;				// got 0000
			        		case 5: bit32 = true; break;				// got 0001, 5'th bit : 2^5 = 32
			        		case 6: bit32 = false; break;				// got 00000
			        		case 7: 
			        			bit128 = true; 
			        			loudSampleCount = 0;
			    			   	for (int i = 0; i < maxNum+2; i++) {
			    				   if (i+y < length && theBytes[i + y] > highThreshold ) loudSampleCount++;
			    			    }
			    			   	if (loudSampleCount >= maxNum) { y = y + loudSampleCount/2; bitStop = true; bitCounter++; }
			    			   	break;	// got 00001, 7'th bit : 2^7 = 128
			        		case 8: bit128 = false;bitStop = true; break;
			        		default: y=length; break;
			        		}
			        		bitCounter=bitCounter + 2;
		        		}
		        		position = 0;
	        		}
	        		else 
	        		{ 
	        			continue;
	        		}
	        		if(bitStart && bitStop)
	        		{
	        			if (isFirstHalf) {
			        		firstHalf = 0; 
			        		isFirstHalf=false;
			        		if (bit2 == true) firstHalf = firstHalf + 16;	// 2^4
			        		if (bit8 == true) firstHalf = firstHalf + 32;	// 2^5
			        		if (bit32 == true) firstHalf = firstHalf + 64;	// 2^6
			        		if (bit128 == true) firstHalf = firstHalf + 128;// 2^7
			        		
			        		bitStart = false;
							bit2 = false; bit8 = false; bit32 =false; bit128 = false;
							bitStop = false;
							
							is0 = false;
			        		position=0;
			        		bitCounter = 0; 
		        		} else {
		        			isFirstHalf = true;
			        		currentByte = 0;
			        		if (bit2) currentByte++;
							if (bit8) currentByte += 2;
							if (bit32) currentByte += 4;
							if (bit128) currentByte += 8;
							currentByte += firstHalf;
							decodedBytes.add(currentByte);
							
							bitStart = false;
							bit2 = false; bit8 = false; bit32 =false; bit128 = false;
							bitStop = false;
							is0 = false;

							position=0;
							bitCounter = 0; 
		        			
		        		}
	        		}
	        	}
	        	else {
	        		if (num < lowThreshold) 
	        		{
	        			is0 = true;
	        			if ( (position > minNum) && (position < maxNum) ) {
		        			// got 0
		        			switch (bitCounter) {
			        		case 0: bitStart = true; break;				// got 00, the start bit
			        		case 1: break;	
			        		case 2: bit2 = false; break;				// got 000
			        		case 3: break;
			        		case 4: bit8 = false; break;				// got 0000
			        		case 5: break;
			        		case 6: bit32 = false; break;				// got 00000
			        		case 7: break;
			        		case 8: bit128 = false; break;
			        		default: y=length; break;
			        		}
			        		bitCounter++;
			        		
		        		} else {
		        			// got 1
			        		switch (bitCounter) {
			        		case 0: bitStart = false; 		// got 10, Last was on state
			        		case 1: bit2 = false; 			// got 01
			        			break;					
			        		case 2: bit2 = true; 				// got 100, 1'st bit, it is a reversed BYTE!!!!!!!
			        			break;					
			        		case 3: 
			        			bit8 = false; 				// got 011
			        			break;					
			        		case 4: bit8 = true; break;				// got 0100, 3'rd bit, it is a reversed BYTE!!!!!!!
			        		case 5: bit32 = false; break;				// got 0101
			        		case 6: bit32 = true; break;				// got 01000, 5'th bit : 2^5 = 32, it is a reversed BYTE!!!!!!!
			        		case 7: bit128 = false; break;				// got 01001, it is a reversed BYTE!!!!!!!
			        		default: y=length; break;
			        		}
			        		bitCounter=bitCounter + 2;
		            	}
		        		position = 0;
	        		}
	        		else 
	        		{
	        			continue;
	        		}
	        	}        	
	        }
	        theBytes = null;
	        length = decodedBytes.size();
	        if(length > 0){
	        	byte[] bData = new byte[length];
	            for(int i=0;i<length;i++) bData[i] = decodedBytes.get(i).byteValue();
	            decodedBytes.clear();
	            decodedBytes = null;
	            return bData;	
	        }
		return null;
	}

	private int iParserSwithch = 0;
	
	/**
	 * 0 selects wavDataParser2Byte and the positive-is-1 preamble mapping, 1 selects
	 * wavDataParser2S; other values still run the preamble search but decode nothing.
	 */
	public void setParserSwitch(int opt)
	{
		iParserSwithch = opt;
	}
	public int getParserSwitch()
	{
		return iParserSwithch;
	}
	
	/**
	 * Entry point per audio buffer. Returns null while a span is pending across buffers, when the
	 * span has 50 samples or fewer, or when decoding fails; otherwise the decoded bytes, which
	 * wavgetDataFromWaveParser has also passed to the helper.
	 */
	public byte[] wavDataParser(short[] wavData, int length)
	{
		byte[] ret = null;
		short[] wavValidateData = wavSearchData(wavData, length);
		if (wavValidateData!=null && wavValidateData.length>50) {
			ret = wavgetDataFromWaveParser(wavValidateData, wavValidateData.length,true);
			wavValidateData = null;
		}
		return ret;
	}

	/**
	 * Runs preamble search and payload decoding on one span. bIntenal only selects the log file
	 * name: false, used for fragments flushed from wavSearchData, adds an X_ prefix. Returns null
	 * if no preamble is found, nothing follows it, or iParserSwithch is neither 0 nor 1.
	 */
	public byte[] wavgetDataFromWaveParser(short[] wavData, int length, boolean bIntenal)
	{
		byte[] res=null;
		short[] wavRealData=null;
        String strFileName=null;
		int validatedDataLen = wavData.length;

		int preAmbleEndPnt = wavPreAmbleProcess(wavData, validatedDataLen);
		// The capture is saved before the preamble result is checked, so spans that fail are
		// logged too.
		if (_bSaveLog){
			strFileName = writethedata(wavData,wavData.length,bIntenal);
		}
		if (_mReaderHelper != null)
			_mReaderHelper.WriteLogIntoFile("preAmbleEndPnt is "+String.valueOf(preAmbleEndPnt) + ", total length is "+validatedDataLen + ", iParserSwithch is "+String.valueOf(iParserSwithch) + ", file is "+strFileName);

		if (preAmbleEndPnt == -1)
			return null;
		
		// Threshold narrowing runs once a preamble is found, except on device models whose name
		// starts with the prefix tested here; it uses amplitudes measured during the preamble
		// search and affects the decoding below.
		if (! Build.MODEL.toLowerCase().startsWith("adr63"))
			wavDynamicAdjustThreshold();
			
		int realDataLen = validatedDataLen-preAmbleEndPnt;
		if (realDataLen>0) {
			wavRealData = new short[realDataLen];
			System.arraycopy(wavData, preAmbleEndPnt, wavRealData, 0, realDataLen);
		}
		// nothing left after the preamble
		if (wavRealData == null)
			return null;
		switch (iParserSwithch) {
		case 0:
			res = wavDataParser2Byte(wavRealData, wavRealData.length);
			break;
		case 1:
			res = wavDataParser2S(wavRealData, wavRealData.length);
			break;
		default:
			break;
		}
		wavRealData=null;
		// Non-empty results go to the helper here; callers also get them as the return value.
		if (res != null && res.length > 0) _mReaderHelper.ProcessCommandReturn(res);
		return res;
	}

	/**
	 * Decoder for iParserSwithch 0. position counts samples since the last threshold crossing, and
	 * a half-wave strictly between minNum and maxNum is short, otherwise long. bitCounter tracks
	 * cells in the current frame, advancing 1 for short and 2 for long, and the switch cases set
	 * four data flags by cell. A frame completes when bitStart and bitStop both hold; the first
	 * frame gives the high nibble, the second the low nibble, and each pair adds one byte.
	 */
	private byte[] wavDataParser2Byte (short[] wavData, int length) {
		short[] theBytes = new short[length];
		System.arraycopy(wavData, 0, theBytes, 0, length);
		List<Byte> decodedBytes = new ArrayList<Byte>();
		// The copy's last sample is set to 0, which crosses neither threshold while highThreshold
		// is at least 0 and lowThreshold at most 0.
		theBytes[length-1]=0;
		int step;
		for (step = 0; step < length; step++) {
			if (theBytes[step] > highThreshold ) break;
		}
		
		// step moves back one so that y = step + 1 starts on the loud sample itself; with no loud
		// sample y starts at length and null is returned.
		step = step - 1;
		
		if (step >= length) return null;
		byte currentByte = 0x00;
		boolean bitStart=true;
		boolean bitStop =false;
        int bitCounter = 1;	
        int position=-1;	        
        boolean is0 = true;		// true: in a 0 waveform ; false: in a 1 waveform
        boolean bit2 = false, bit8 = false, bit32 = false, bit128 = false;

		int loudSampleCount = 0, firstHalf=0;
		boolean isFirstHalf=true;
        short num=0;	        
        for(int y=step + 1; y<length; y++)
        {        		
        	position++;
        	// More than 10 cells without a finished frame ends decoding; bytes already collected
        	// are still returned.
        	if (bitCounter>10)
        	{
        		y=length;
        		break;
        	}
        	num=theBytes[y];
        	if (is0)
        	{
        		// While is0 is set, a half-wave ends on the first sample below lowThreshold;
        		// samples in between only advance position.
        		if (num < lowThreshold) 
        		{
        			is0 = false; 
	        		if ( (position > minNum) && (position < maxNum) ) {
	        			// got 1
	        			switch (bitCounter) {
		        		case 0: bitStart = false; break;
		        		case 2: bit2 = true; break;
		        		case 4: bit8 = true; break;
	        			case 6: bit32 = true; break;
	        			// At this cell, if at least maxNum of the next maxNum + 2 samples stay
	        			// below lowThreshold, the level is taken as the stop: half of those
	        			// samples are skipped and bitCounter gets an extra step. With maxNum 6
	        			// that means 6 of the next 8.
	        			case 8: 
		        			bit128 = true; 
		        			loudSampleCount = 0;
		    				for (int i = 0; i < maxNum+2; i++) {
		    					if (i+y < length && theBytes[i + y] < lowThreshold ) loudSampleCount++;
		    				}
		    				if (loudSampleCount >= maxNum) { y = y + loudSampleCount/2; bitStop = true; bitCounter++; }
		    				break;
	        			case 9: bitStop = true; break;
	        			default: break;
		        		}
		        		bitCounter++;			        		
	        		} else {
	        			// got 0
		        		switch (bitCounter) {
		        		case 0: bitStart = true; break;				// got 00, the start bit
		        		case 1: bit2 = true; break;					// got 01, 1'st bit, it is a reversed BYTE!!!!!!!
		        		case 2: bit2 = false; break;				// got 000
		        		case 3: bit8 = true; break;					// got 001, 3'rd bit
		        		case 4: bit8 = false; break;				// got 0000
		        		case 5: bit32 = true; break;				// got 0001, 5'th bit : 2^5 = 32
		        		case 6: bit32 = false; break;				// got 00000
		        		case 7: 
		        			bit128 = true; 
		        			loudSampleCount = 0;
		    			   	for (int i = 0; i < maxNum+2; i++) {
		    				   if (i+y < length && theBytes[i + y] < lowThreshold ) loudSampleCount++;
		    			    }
		    			   	if (loudSampleCount >= maxNum) { y = y + loudSampleCount/2; bitStop = true; bitCounter++; }
		    			   	break;	// got 00001, 7'th bit : 2^7 = 128
		        		case 8: bit128 = false;bitStop = true; break;
		        		default: y=length; break;
		        		}
		        		bitCounter=bitCounter + 2;
	        		}
	        		position = 0;
        		}
        		else 
        		{ 
        			continue;
        		}
        		// The frame check only runs after a falling crossing in this branch.
        		if(bitStart && bitStop)
        		{
        			// Example: a first frame with bit2 and bit32 set gives 16 + 64 = 80; a second
        			// with only bit8 adds 2, so the byte is 82.
        			if (isFirstHalf) {
		        		firstHalf = 0; 
		        		isFirstHalf=false;
		        		if (bit2 == true) firstHalf = firstHalf + 16;	// 2^4
		        		if (bit8 == true) firstHalf = firstHalf + 32;	// 2^5
		        		if (bit32 == true) firstHalf = firstHalf + 64;	// 2^6
		        		if (bit128 == true) firstHalf = firstHalf + 128;// 2^7
		        		
		        		bitStart = false;
						bit2 = false; bit8 = false; bit32 =false; bit128 = false;
						bitStop = false;
						
						// After a frame, position restarts at 0 and the next frame is timed from
						// the next rising crossing.
						is0 = false;
		        		position=0;
		        		bitCounter = 0; 
	        		} else {
	        			isFirstHalf = true;
		        		currentByte = 0;
		        		if (bit2) currentByte++;
						if (bit8) currentByte += 2;
						if (bit32) currentByte += 4;
						if (bit128) currentByte += 8;
						// The compound addition narrows to byte, so sums above 127 wrap to
						// negative values with the same low eight bits; the mask below keeps them
						// unchanged.
						currentByte += firstHalf;
						byte temp = (byte)(currentByte&0xFF);
						decodedBytes.add(temp);
						
						bitStart = false;
						bit2 = false; bit8 = false; bit32 =false; bit128 = false;
						bitStop = false;
						is0 = false;

						position=0;
						bitCounter = 0; 
	        			
	        		}
        		}
        	}
        	else {
        		// With is0 clear, a half-wave ends on the first sample above highThreshold, and
        		// the cases below update the flags by cell.
        		if (num > highThreshold ) 
        		{
        			is0 = true;
        			if ( (position > minNum) && (position < maxNum) ) {
	        			// got 0
	        			switch (bitCounter) {
		        		case 0: bitStart = true; break;				// got 00, the start bit
		        		case 1: break;	
		        		case 2: bit2 = false; break;				// got 000
		        		case 3: break;
		        		case 4: bit8 = false; break;				// got 0000
		        		case 5: break;
		        		case 6: bit32 = false; break;				// got 00000
		        		case 7: break;
		        		case 8: bit128 = false; break;
		        		default: y=length; break;
		        		}
		        		bitCounter++;
		        		
	        		} else {
	        			// got 1
		        		switch (bitCounter) {
		        		case 0: bitStart = false; 		// got 10, Last was on state
		        		case 1: bit2 = false; 			// got 01
		        			break;					
		        		case 2: bit2 = true; 				// got 100, 1'st bit, it is a reversed BYTE!!!!!!!
		        			break;					
		        		case 3: 
		        			bit8 = false; 				// got 011
		        			break;					
		        		case 4: bit8 = true; break;				// got 0100, 3'rd bit, it is a reversed BYTE!!!!!!!
		        		case 5: bit32 = false; break;				// got 0101
		        		case 6: bit32 = true; break;				// got 01000, 5'th bit : 2^5 = 32, it is a reversed BYTE!!!!!!!
		        		case 7: bit128 = false; break;				// got 01001, it is a reversed BYTE!!!!!!!
		        		default: y=length; break;
		        		}
		        		bitCounter=bitCounter + 2;
	            	}
	        		position = 0;
        		}
        		else 
        		{
        			continue;
        		}
        	}        	
        }
        theBytes = null;
        length = decodedBytes.size();
        if(length > 0){
        	byte[] bData = new byte[length];
            for(int i=0;i<length;i++) bData[i] = decodedBytes.get(i).byteValue();
            decodedBytes.clear();
            decodedBytes = null;
            return bData;	
        }
	return null;
	}
	
	public void setFrequenceAudio(int freq) 
	{
		frequenceAudio = freq;
	}
	/**
	 * Saves samples as a WAV file named from the current day, hour, minute, second, frequenceAudio
	 * and a running index, and returns that name even when a write fails. Older captures are
	 * deleted first. The header comes from a fixed 44-byte template, the samples follow, and then
	 * the size and rate fields are patched.
	 */
	private String writethedata(short[] data, int length, boolean bIntenal) {
		String strFileN = "";
		deleteOldLogFiles();
		Calendar c = Calendar.getInstance();
		int mHour = 0;
		int mMinute = 0;
		int mDay = 0;
		int second = 0;
		mHour = c.get(Calendar.HOUR_OF_DAY);
		mMinute = c.get(Calendar.MINUTE);
		mDay = c.get(Calendar.DATE);
		second = c.get(Calendar.SECOND);
		strFileN = String.format("OOPCM_%02d_%02d_%02d_%d_%d_%d.wav", mDay,mHour,mMinute, second,frequenceAudio,fileIndex);
		_mReaderHelper.WriteLogIntoFile("FileName="+strFileN);
		fileIndex++;
    	// fileIndex wraps from 1000 back to 0, so it runs 0 to 1000.
    	if (fileIndex > 1000) fileIndex = 0;
		String strFileName = null;
		if (bIntenal)
			strFileName = _strSaveLogFilePath+File.separator+strFileN;
		else
			strFileName = _strSaveLogFilePath+File.separator+"X_"+strFileN;
		RandomAccessFile fisWriter=null;
		try {
			fisWriter = new RandomAccessFile(strFileName, "rw");
		} catch (FileNotFoundException e2) {
			e2.printStackTrace();
			// A failed open returns the name without writing anything.
			return strFileN;
		}
		byte[] wav_template={'R', 'I', 'F', 'F', 48, 0, 0, 0, 'W', 'A', 'V', 'E','f', 'm', 't', ' ', 16, 0, 0, 0, 1, 0, 1,0, -128, -69, 0, 0, 0, 119, 1, 0, 2, 0, 16, 0, 'd', 'a', 't', 'a', 0, 0, 0, 0};
		try {
			fisWriter.write(wav_template);
		} catch (IOException e1) {
			e1.printStackTrace();
			try { fisWriter.close(); } catch (IOException e2) { }
			return strFileN;
		}
		// 16-bit little-endian PCM samples
		byte[] realBuffer = new byte[length*2];
		for (int i = 0 ; i < length ; i++) {
			// Low byte first: a sample of -2 becomes 0xFE then 0xFF.
			realBuffer[i*2] = (byte)(data[i]&0xFF);
			realBuffer[i*2+1] = (byte)((data[i]>>8)&0xFF);
		}
		int dataBlock = length*2;
		try {
			fisWriter.write(realBuffer);
			realBuffer = null;
		} catch (IOException e) {
			e.printStackTrace();
			realBuffer = null;
			try { fisWriter.close(); } catch (IOException e2) { }
			return strFileN;
		}
		try {
			// short pause before patching the header
			Thread.sleep(10);
		} catch (InterruptedException e) {
			e.printStackTrace();
			try { fisWriter.close(); } catch (IOException e2) { }
			return strFileN;
		}
		// Standard WAV header fields are patched in place: offset 4 holds the RIFF size, the file
		// length minus 8 (1000 samples give 44 + 2000 - 8 = 2036), 24 the sample rate, 28 the byte
		// rate and 40 the data size.
		try {
			fisWriter.seek(4);
			long riffChunkSize = wav_template.length + dataBlock - 8;
			byte[] byteWaveLength = new byte[4];
			byteWaveLength[0] = (byte)(riffChunkSize&0xFF);
			byteWaveLength[1] = (byte)((riffChunkSize>>8)&0xFF);
			byteWaveLength[2] = (byte)((riffChunkSize>>16)&0xFF);
			byteWaveLength[3] = (byte)((riffChunkSize>>24)&0xFF);
			fisWriter.write(byteWaveLength);

			fisWriter.seek(24);
			byteWaveLength[0] = (byte)(frequenceAudio&0xFF);
			byteWaveLength[1] = (byte)((frequenceAudio>>8)&0xFF);
			byteWaveLength[2] = (byte)((frequenceAudio>>16)&0xFF);
			byteWaveLength[3] = (byte)((frequenceAudio>>24)&0xFF);
			fisWriter.write(byteWaveLength);

			// Two bytes per sample frame, matching the 16-bit samples written above; 48000 gives
			// 96000.
			int byteRate = frequenceAudio*2;
			fisWriter.seek(28);
			byteWaveLength[0] = (byte)(byteRate&0xFF);
			byteWaveLength[1] = (byte)((byteRate>>8)&0xFF);
			byteWaveLength[2] = (byte)((byteRate>>16)&0xFF);
			byteWaveLength[3] = (byte)((byteRate>>24)&0xFF);
			fisWriter.write(byteWaveLength);

			fisWriter.seek(40);
			byteWaveLength[0] = (byte)(dataBlock&0xFF);
			byteWaveLength[1] = (byte)((dataBlock>>8)&0xFF);
			byteWaveLength[2] = (byte)((dataBlock>>16)&0xFF);
			byteWaveLength[3] = (byte)((dataBlock>>24)&0xFF);
			fisWriter.write(byteWaveLength);
			
			fisWriter.close();
		} catch (IOException e) {
			e.printStackTrace();
			try { fisWriter.close(); } catch (IOException e2) { }
			return strFileN;
		}
		return strFileN;
	}
	/**
	 * Must be set before decoding succeeds or file logging is enabled, since ProcessCommandReturn
	 * and writethedata are called on it directly.
	 */
	public void setMsgReceiver(uniMagSDKToolsHelper mr)
	{
		_mReaderHelper = mr;
	}	
	
	/**
	 * Folder for saved captures; when null, neither delete method does anything.
	 */
	public void setSaveLogFilePath(String strSLFP)
	{
		_strSaveLogFilePath = strSLFP;
	}
	/**
	 * Deletes every file in the log folder named OOP*.wav, X_OOP*.wav or Log_*.txt. Any exception
	 * from listing or deleting is printed and not rethrown.
	 */
	public void deleteLogFiles(){
		
		File logDir = null;
		File[] loglists=null;
		if (_strSaveLogFilePath==null)	return;
		try {
			
			logDir = new File(_strSaveLogFilePath);		

			if (logDir.isDirectory()) {
				loglists = logDir.listFiles(new FilenameFilter() {
				    @Override
				    public boolean accept(File dir, String name){
				       if (((name.endsWith(".wav") && name.startsWith("OOP")) || 
			        		(name.endsWith(".wav") && name.startsWith("X_OOP"))||
			        		(name.endsWith(".txt") && name.startsWith("Log_"))
			        		)
			        			)
				    	   return true;
				       else
				    	   return false;
				    }
				
				});

				for (int i = 0 ; i < loglists.length; i++) {
					loglists[i].delete();
				}
			}				
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Deletes captures whose names sort, ignoring case, below the prefix built from the current
	 * day, hour and minute (two digits each, as in the names). It runs before each new capture is
	 * saved.
	 */
	public void deleteOldLogFiles(){	
		File logDir = null;
		File[] loglists=null;
		if (_strSaveLogFilePath==null)	return;
		try {
			
			logDir = new File(_strSaveLogFilePath);		
			
			if (logDir.isDirectory()) {
				loglists = logDir.listFiles(new FilenameFilter() {
				    @Override
				    public boolean accept(File dir, String name){
				    	Calendar c = Calendar.getInstance();
						int mHour = 0;
						int mMinute = 0;
						int mDay = 0;
						mDay = c.get(Calendar.DATE);
						mHour = c.get(Calendar.HOUR_OF_DAY);
						mMinute = c.get(Calendar.MINUTE);
						
						// The prefix is rebuilt for each file name. Example: on day 05 at 14:30
						// the prefix is OOPCM_05_14_30, so OOPCM_05_14_29_... sorts below it and
						// is deleted, while OOPCM_05_14_30_... starts with it, sorts above, and is
						// kept.
						String OOPCMFileN = String.format("OOPCM_%02d_%02d_%02d", mDay,mHour,mMinute);
						String XOOPCMFileN = String.format("X_OOPCM_%02d_%02d_%02d", mDay,mHour,mMinute);
						
				       if (((name.startsWith("OOP") && (name.compareToIgnoreCase(OOPCMFileN)<0)) || 
			        		(name.startsWith("X_OOP") && (name.compareToIgnoreCase(XOOPCMFileN)<0))
			        		)
			        			)
				    	   return true;
				       else
				    	   return false;
				    }
				
				});
				
				for (int i = 0 ; i < loglists.length; i++) {
					loglists[i].delete();
				}
			}				
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	
	/**
	 * Rebuilds a waveform as a square wave by walking turning points in the slope. Each run up to
	 * a turning point, extended through a further same-direction extreme in the look-ahead and,
	 * when at least three later look-ahead samples stay within 20% of the turning value, through
	 * those too, is written at one level: -30000 for runs ending at a peak, +30000 at a valley.
	 * Returns early, unfilled samples left 0, when the look-ahead would pass the end.
	 */
	public  short[] convertBBWave(short[] wavData, int length) {
		int evalStartingPnts = 4;
		short ApmBase = 30000;	// the Apm Reference Value
		short[] convertWavData = null;
		
		try {
			int startPnt = 0;
			int startPnt_value = 0;
			// The start is the most negative of the first four samples, or 0 if none is below 0.
			for (int i = 0; i < evalStartingPnts; i++) {
				if (wavData[i] < startPnt_value) {
					startPnt = i;
					startPnt_value = wavData[i];
				}
			}	

			//calculate the change
			int[] delta = new int[length];
			for (int i = startPnt; i < length-startPnt-1 ; i++) {
				delta[i] = wavData[i+1] - wavData[i];
				if (delta[i]==0) {
					// A flat step takes the sign of the step before it, so a plateau does not look
					// like a turning point; a flat first step has none before it and gets -1.
					delta[i] = (i > 0 && delta[i-1]>0)? 1 : -1;
				}
			}
			convertWavData = new short[length];
			int i=0,  j=0;	
			int peakEvalPnts = 5;
			int bitCounter = 1;
			int previous_bitCounter = 0;
			int i_debit = 0;
			for (i = startPnt; i < length-startPnt-1 ; i++) {
				if (delta[i]*delta[i+1] <=0 )
				{
					//wave makes a peak	//wave makes a valley
					int ii_maxmin_index=0;
					int ii_maxmin_value=0;
					// The look-ahead shrinks as the current run grows: maxNum 6 and a run of 3
					// give 10 - 3 = 7 samples, one fewer when the previous run set i_debit.
					peakEvalPnts = (maxNum-1)*2-bitCounter-i_debit;
					i_debit = 0;
					if (i+2+peakEvalPnts >= length){
						return convertWavData;
					}
					for (int ii = 1; ii <= peakEvalPnts; ii++) {
						if (delta[i]>0) {
							// ii_maxmin_value starts at 0, so a later sample replaces the turning
							// point only if it is also at least 0 for a peak or at most 0 for a
							// valley.
							if (wavData[i+1]<wavData[i+1+ii] && ii_maxmin_value<=wavData[i+1+ii]) {
								ii_maxmin_value = wavData[i+1+ii];
								ii_maxmin_index = ii;
								
							}					
						} else {
							if (wavData[i+1]>wavData[i+1+ii] && ii_maxmin_value>=wavData[i+1+ii]) {
								ii_maxmin_value = wavData[i+1+ii];
								ii_maxmin_index = ii;
							}
						}
					}
					bitCounter += ii_maxmin_index;
					//pick up the tolerance value
					float i_tolerance = Math.abs(wavData[i+1]*20/100);
					int i_toleratedNum = 0;
					for (int ii = ii_maxmin_index+1; ii <= peakEvalPnts; ii++) {
						if (i+1+ii < length){
							if (Math.abs(wavData[i+1+ii] - wavData[i+1]) < i_tolerance)	i_toleratedNum++;
						}
					}
					if (i_toleratedNum >= 3) {
						bitCounter += i_toleratedNum;
						ii_maxmin_index += i_toleratedNum;		// add the tolerated number to i's index now
					}
					// covert
					short tempApmBase = 0;
					tempApmBase = (short) (delta[i] > 0 ? ApmBase*(-1): ApmBase*1);
					for (int ii = 0; ii < bitCounter; ii++) {
						convertWavData[j+ii] = tempApmBase;
					}
					// update bitCounter to get rid of non-recognized waves
					if (bitCounter == maxNum || bitCounter >= 2* (maxNum-1)) {
						if (previous_bitCounter == minNum+1) {
							convertWavData[j] = (short) (tempApmBase*(-1));
						} else {
							i_debit = 1;
						}
					} else if(( bitCounter == minNum+1 || bitCounter >= 2* (maxNum-1)) && 
								previous_bitCounter == maxNum) {
							convertWavData[j-1] = tempApmBase;
					}
					
					previous_bitCounter = bitCounter;
					j = j + bitCounter;
					bitCounter = 1 ;
					// Skip the samples absorbed by the look-ahead; the loop's i++ then moves on.
					i = i + ii_maxmin_index;
				}
				else {
					bitCounter++;
				}			
			}
		} finally {
			// The length is logged however the method exits, when logging is on.
			if (_bSaveLog && _mReaderHelper != null && convertWavData != null){
				_mReaderHelper.WriteLogIntoFile("Exiting Conversion. Converted Data Length is "+String.valueOf(convertWavData.length));
			}			
		}
		return convertWavData;
	}
	
	private short _Low = 0x0000;
	private short _High = 0x0000;
	private short __Low = 0x0000;
	private short __High = 0x0000;
	/**
	 * Levels a sample must pass to count as loud or as a crossing; wavDynamicAdjustThreshold may
	 * replace them with half the measured amplitude.
	 */
	private short highThreshold = 4000;
	private short lowThreshold = -4000;
	private double device_Apm_Base=0;

	/**
	 * _LeftFlag and _RightFlag describe the current span's contact with the buffer edges;
	 * _LastFlag says a span from an earlier buffer is held in _listData.
	 */
	private boolean _LeftFlag = false, _RightFlag = false, _LastFlag = false;
	/**
	 * baudRate divides into both rates, so it must not be 0.
	 */
	private int minNum = 0, maxNum = 0, sampleRate=48000, baudRate=9600;
	private short preAmbleFactor=10;
	private int frequenceAudio=0x7D00;
    
    
    /**
     * Set by the amplitude test in wavPreAmbleProcess and read by wavDynamicAdjustThreshold.
     */
    private short currentMaxAmp=0,currentMinAmp=0;

    private int fileIndex=0;
	private  String _strSaveLogFilePath=null;
	private  boolean _bSaveLog=false;
	/**
	 * Spans held between calls until a later buffer completes or flushes them; only wavSearchData
	 * adds and clears them.
	 */
	private  List<short[]> _listData =new ArrayList<short[]>();
	private uniMagSDKToolsHelper _mReaderHelper=null;
	

}
