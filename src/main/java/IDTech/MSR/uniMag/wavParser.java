/*
 * Decodes magnetic-card data from blocks of 16-bit audio samples. wavDataParser is the entry
 * point: wavSearchData finds the loud span in a block and buffers pieces in _listData while a span
 * runs past the block's end, so that later blocks can join them. wavgetDataFromWaveParser then
 * finds the end of the preamble, may retune the thresholds, and runs one of two pulse-width
 * decoders chosen by setParserSwitch. It hands the bytes to the reader helper and decodes once
 * more from a calibrated waveform when ProcessCommandReturn returns false. The thresholds, the
 * run-length bounds minNum and maxNum and the rates are read on every call, so changing them
 * between blocks changes how later blocks decode; the decoders also leave startPoint and endPoint
 * for the caller to read straight afterwards. With logging on, each span is saved as a 16-bit WAV
 * file and wave logs from earlier minutes are pruned.
 */
package IDTech.MSR.uniMag;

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

/**
 * State is kept between calls, so the blocks of one audio stream must reach the same instance in
 * order: _listData and _LastFlag carry a swipe across blocks, and the thresholds can change after
 * each preamble.
 */
public class wavParser {
	/**
	 * Samples strictly between lowThreshold and highThreshold count as quiet in the span search;
	 * the decoders and preamble searches use the same two values as edge levels.
	 */
	public void sethighThreshold(short threshold) {
		highThreshold = threshold;
	}

	public void setlowThreshold(short threshold) {
		lowThreshold = threshold;
	}

	public void set_Low(short __low) {
		_Low = __low;
	}

	public void set_High(short __high) {
		_High = __high;
	}

	public void set__Low(short ___low) {
		__Low = ___low;
	}

	public void set__High(short ___high) {
		__High = ___high;
	}

	public void setdevice_Apm_Base(double device_Apm_Base_base) {

	}

	public void setMin(short _Min) {
		minNum = _Min;
	}

	public void setMax(short _Max) {
		maxNum = _Max;
	}
	
	public void setSampleRate(int _SampleRate) {
		sampleRate = _SampleRate;
	}
	
	public void setBaudRate(int _BaudRate) {
		baudRate = _BaudRate;
	}
	
	public void setPreAmbleFactor(short preAmbleFactor) {
		this.preAmbleFactor = preAmbleFactor;
	}

	/**
	 * Default thresholds are +/-4000 (20000 * 0.2); wavDynamicAdjustThreshold may later replace
	 * them.
	 */
	private short highThreshold = (short) (20000*0.2);
	private short lowThreshold = (short) (-20000*0.2);
	private short _Low = 0;
	private short _High = 0;
	private short __Low = 0;
	private short __High = 0;
	/**
	 * _LeftFlag and _RightFlag are recomputed for each span, while _LastFlag survives between
	 * calls and is true while the previous block's span reached its end and waits in _listData for
	 * its continuation.
	 */
	private boolean _LeftFlag = false;
	private boolean _RightFlag = false;
	private boolean _LastFlag = false;
	/**
	 * Run-length bounds in samples: the decoders treat a run strictly between minNum and maxNum as
	 * one bit cell and any other run as two.
	 */
	private int minNum = 0;
	private int maxNum = 0;
	/**
	 * The two-argument preamble search derives samples per bit from these: the defaults give 48000
	 * / 9600 = 5.
	 */
	private int sampleRate=48000;
	private int baudRate=9600;
	private short preAmbleFactor=10;
	/**
	 * Sizes the preamble search window and is written into the WAV header; it is kept apart from
	 * sampleRate.
	 */
	private int frequenceAudio=32000; 

	/**
	 * Peak and trough of the latest preamble window, set by the preamble searches and read by
	 * wavDynamicAdjustThreshold.
	 */
	private short currentMaxAmp=0;
	private short currentMinAmp=0;
	/**
	 * Suffix that keeps log names within one second distinct; it wraps from 1000 back to 0, so it
	 * takes 1001 values.
	 */
	private int fileIndex=0;
	/**
	 * Directory for log files; while null, both delete methods return without touching any file.
	 */
	private String _strSaveLogFilePath = null;
	private boolean _bSaveLog = false;

	/**
	 * Pieces of a swipe that ran past the end of one or more blocks, in arrival order; they are
	 * joined into one array and cleared once the swipe ends.
	 */
	private List<short[]> _listData = new ArrayList<short[]>();
	/**
	 * Set by setMsgReceiver; while it is null the log and result calls are skipped, apart from the
	 * card-processing message in wavSearchData.
	 */
	private uniMagReaderHelper _mReaderHelper = null;

	public uniMagReaderHelper returnReaderHelper() {
		return _mReaderHelper;
	}

	public void setSaveLogEnable(boolean bsave) {
		_bSaveLog = bsave;
	}

	/**
	 * Returns the samples of one finished swipe, or null while a swipe is still arriving or none
	 * is found. The loop scans forward one sample per pass until it finds a start and its end; the
	 * next pass then decides, from whether the span touches the block's left edge (start within 10
	 * samples) and right edge (end within 15 samples of the end), whether to buffer it, join it to
	 * earlier pieces or return it alone. Example: mSize 1000, first loud sample at 5 and a quiet
	 * run found at 300 give mStartPnt 4 and width 296, touching the left edge only.
	 */
	private short[] wavSearchData(short[] psBuffer, int mSize) {
		boolean bFindedStart = false;
		boolean noString = true;
		boolean bFindEndWithValidateData = false;
		int mCounter = 0;
		int mStartPnt = 0;
		int valdwidth = 0;

		while (true) {
			if (bFindedStart == true) {
				if (noString == false) {
					int i = 0;
					// search backwards for the last sample outside the thresholds
					for (i = mSize - 1; i > mStartPnt; i--) {
						if (psBuffer[i] < lowThreshold
								|| psBuffer[i] > highThreshold) {
							bFindEndWithValidateData = true;
							break;
						}
					}

					// A loud sample beyond the first 8-sample quiet run widens the span up to it,
					// so short gaps inside a swipe stay in the span.
					if (bFindEndWithValidateData == true) {
						if (i > mStartPnt + valdwidth) {
							valdwidth = i - mStartPnt;
						}
					}

					// A start within the first 10 samples means the swipe may have begun in the
					// previous block.
					if (mStartPnt < 10) {
						_LeftFlag = true;
					} else {
						_LeftFlag = false;
					}

					// An end within 15 samples of the block's end means the swipe may go on in the
					// next block, so the span is stretched to the last sample.
					if (mStartPnt + valdwidth > mSize - 15) {
						valdwidth = mSize - mStartPnt;
						_RightFlag = true;
					} else {
						_RightFlag = false;
					}
					// A piece is pending and this span starts at the left edge, so both are
					// treated as the same swipe.
					if (_LastFlag == true) {
						if (_LeftFlag == true) {
							// Still running past this block as well: buffer and wait for the next
							// one.
							if (_RightFlag == true) {
								short[] pbDataTmp = new short[valdwidth];
								System.arraycopy(psBuffer, mStartPnt,
										pbDataTmp, 0, valdwidth);
								_listData.add(pbDataTmp);
								_LastFlag = true;
								return null;
							} else {
								// The swipe ends in this block: all buffered pieces are joined in
								// order into one array and returned.
								short[] pbDataTmp = new short[valdwidth];
								System.arraycopy(psBuffer, mStartPnt,
										pbDataTmp, 0, valdwidth);
								_listData.add(pbDataTmp);
								int totaoLen = 0;
								for (int ij = 0; ij < _listData.size(); ij++) {
									totaoLen = totaoLen
											+ _listData.get(ij).length;
								}
								_LastFlag = false;
								if (totaoLen > 0) {
									short[] theData = new short[totaoLen];
									int totaoLenEx = 0;
									for (int ij = 0; ij < _listData.size(); ij++) {
										System.arraycopy(
												_listData.get(ij), 0, theData,
												totaoLenEx, _listData.get(ij).length);
										totaoLenEx = totaoLenEx
												+ _listData.get(ij).length;
									}
									_listData.clear();
									return theData;

								} else {
									return null;
								}

							}

						} else {
							// the previous swipe part is finished, parse it on its own
							_LastFlag = false;
							int totaoLen = 0;
							for (int ij = 0; ij < _listData.size(); ij++) {
								totaoLen = totaoLen
										+ _listData.get(ij).length;
							}
							if (totaoLen > 0) {
								short[] theData = new short[totaoLen];
								int totaoLenEx = 0;
								for (int ij = 0; ij < _listData.size(); ij++) {
									System.arraycopy(
											_listData.get(ij), 0, theData,
											totaoLenEx, _listData.get(ij).length);
									totaoLenEx = totaoLenEx
											+ _listData.get(ij).length;
								}
								// This result is not returned here; wavgetDataFromWaveParser hands
								// any decoded bytes to the reader helper, if one is set, and
								// bCompleted false gives the log file its X_ prefix.
								wavgetDataFromWaveParser(theData, theData.length, false);
								_listData.clear();
								theData = null;

							}
							
							// The current span is then handled as a fresh one: buffered if it
							// reaches the right edge, returned otherwise.
							if (_RightFlag == true) {
								short[] pbDataTmp = new short[valdwidth];
								System.arraycopy(psBuffer, mStartPnt, pbDataTmp,
										0, valdwidth);
								_listData.add(pbDataTmp);
								_LastFlag = true;
								return null;
							} else {
								short[] theData = new short[valdwidth];
								System.arraycopy(psBuffer, mStartPnt,
										theData, 0, valdwidth);
								_LastFlag = false;
								return theData;

							}

						}

					} else {
						if (_RightFlag == true) {
							short[] pbDataTmp = new short[valdwidth];
							System.arraycopy(psBuffer, mStartPnt, pbDataTmp,
									0, valdwidth);
							_listData.add(pbDataTmp);
							_LastFlag = true;
							return null;
						} else {
							short[] theData = new short[valdwidth];
							System.arraycopy(psBuffer, mStartPnt, theData, 0,
									valdwidth);
							_LastFlag = false;
							return theData;

						}
					}

				} else {
					// No loud sample in this block: pieces still buffered are flushed as a
					// finished swipe, so a swipe that ended exactly at a block edge is released by
					// the next quiet block.
					if (_listData.size() > 0) {
						int totaoLen = 0;
						for (int ij = 0; ij < _listData.size(); ij++) {
							totaoLen = totaoLen + _listData.get(ij).length;
						}
						if (totaoLen > 0) {
							short[] theData = new short[totaoLen];
							int totaoLenEx = 0;

							for (int ij = 0; ij < _listData.size(); ij++) {
								System.arraycopy(_listData.get(ij), 0,
										theData, totaoLenEx,
										_listData.get(ij).length);
								totaoLenEx = totaoLenEx + _listData.get(ij).length;
							}
							_LastFlag = false;
							if (_mReaderHelper != null) {
								_mReaderHelper.WriteLogIntoFile("No string: old data return= " + _listData.size());
							}
							_listData.clear();
							return theData;

						} else {
							return null;
						}

					} else {
						return null;
					}

				}
			} else {
				// Check whether it is start or not
				if (bFindedStart == false) {
					// mCounter is raised before it is read, so index 0 is never tested as a start.
					mCounter = mCounter + 1;
				}
				
				// Fewer than 10 samples remain, so the block is reported as holding no swipe.
				if (mCounter+10 > mSize) {
					bFindedStart = true;
					noString = true;
					continue;
				}
				
				if (psBuffer[mCounter] >= lowThreshold
						&& psBuffer[mCounter] <= highThreshold) {
					continue;
				}

				// _mReaderHelper is used here without a null check, so when commandID is 8
				// setMsgReceiver must have been called before the first loud block.
				if (StateMachine.commandID == 8
						&& _mReaderHelper.isCardProcessingMsgSent() == false) {
					_mReaderHelper.sendMsgCardDataProcessing();
				}
				bFindedStart = true;
				// The span starts one sample before the first loud one.
				mStartPnt = mCounter - 1;
				boolean bFindedEnd = false;
				// The first quiet check lands 28 samples in (20 here plus the first step of 8) and
				// later ones move in steps of 8, so a quiet run is only noticed where a check
				// lands.
				int counterValids = mStartPnt + 20;
				// the swipe ends where 8 samples in a row stay inside the thresholds
				while (bFindedEnd == false) {
					if (bFindedEnd == false) {
						counterValids = counterValids + 8;
					}
					
					// Ran out of samples before a quiet run, so the span reaches the block's end.
					if (counterValids+10 > mSize) {
						bFindedEnd = true;
						noString = false;
						valdwidth = mSize - mStartPnt;
						continue;
					}
					
					if (psBuffer[counterValids] < highThreshold
							&& psBuffer[counterValids] > lowThreshold
							&& psBuffer[counterValids + 1] < highThreshold
							&& psBuffer[counterValids + 1] > lowThreshold
							&&

							psBuffer[counterValids + 2] < highThreshold
							&& psBuffer[counterValids + 2] > lowThreshold
							&& psBuffer[counterValids + 3] < highThreshold
							&& psBuffer[counterValids + 3] > lowThreshold
							&&

							psBuffer[counterValids + 4] < highThreshold
							&& psBuffer[counterValids + 4] > lowThreshold
							&& psBuffer[counterValids + 5] < highThreshold
							&& psBuffer[counterValids + 5] > lowThreshold
							&&

							psBuffer[counterValids + 6] < highThreshold
							&& psBuffer[counterValids + 6] > lowThreshold
							&& psBuffer[counterValids + 7] < highThreshold
							&& psBuffer[counterValids + 7] > lowThreshold

					) {
						valdwidth = counterValids - mStartPnt;
						bFindedEnd = true;
						noString = false;
					}
				}
			}
		}
	}

	public void setSaveLogFilePath(String strfp) {
		_strSaveLogFilePath = strfp;
	}

	// Decodes a swipe whose bit cells start on a rising level (high first).
	// A short pulse (between minNum and maxNum samples) advances the bit counter by one,
	// a long pulse by two; two halves of ten cells form one byte.
	private byte[] wavDataParser2SUpDown(short[] sourcedata, int totalData) {
		
		// Resetting here means a call that completes no byte leaves both points at -1.
		startPoint = -1;
		endPoint = -1;
		
		short[] pbData = new short[totalData];
		int mSize = totalData;
		// Works on a copy because the last sample is overwritten below.
		System.arraycopy(sourcedata, 0, pbData, 0, totalData);
		
		List<Byte> m_listData = new ArrayList<Byte>();
		// The last sample is forced to 0, a level between the thresholds at their defaults, so no
		// edge is detected on it.
		pbData[mSize - 1] = 0;
		// bitStart is assumed for the first half; for later halves bitCounter restarts at 0 and
		// the first run decides it.
		int bitCounter = 1;
		// lengthValue counts samples since the last edge; starting at -1 makes the first examined
		// sample count 0.
		int lengthValue = -1;
		int byteInt = 0;
		// is0 true means the signal sits above highThreshold and the next edge sought is a drop
		// below lowThreshold; false means the reverse.
		boolean is0 = true;
		boolean bit2 = false;
		boolean bit8 = false;
		boolean bit32 = false;
		boolean bit128 = false;
		boolean bitStart = true;
		boolean bitStop = false;
		int halfByte = 0;
		boolean isFirstHalf = true;
		
		int pointY;
		// Skips leading samples up to the first one above highThreshold; if none exists, the loop
		// below runs no iterations and null is returned.
		for (pointY = 0; pointY < mSize && pbData[pointY] <= highThreshold; pointY++) {
		}
		pointY = pointY - 1;
		if (pointY < mSize) {

			for (int y = pointY + 1; y < mSize; y++) {

				lengthValue++;
				// A half ends by bitCounter 10 at the latest; past that, decoding stops.
				if (bitCounter > 10) {
					y = mSize;
					continue;
				}

				short num = pbData[y];

				if (is0 == true) {
					if (num < lowThreshold) {

						is0 = false;

						int countZ = 0;

						// A run equal to either bound falls into the long case and advances two
						// cells.
						if (lengthValue > minNum && lengthValue < maxNum) {
							switch (bitCounter) {
							case 0:
								bitStart = false;
								break;
							case 1:
								break;
							case 2:
								bit2 = true;
								break;
							case 3:
								break;
							case 4:
								bit8 = true;
								break;
							case 5:
								break;
							case 6:
								bit32 = true;
								break;
							case 7:
								break;
							case 8:
								bit128 = true;
								// Look-ahead for a long low level after the last data cell: if at
								// least maxNum of the next maxNum + 2 samples are low, it is taken
								// as the stop cell, half of it is skipped and bitCounter gets an
								// extra step. With maxNum 6, 6 or more low samples out of 8 skip
								// 3.
								for (int m = 0; m < maxNum + 2; m++) {
									if (m + y < mSize) {
										if (pbData[m + y] < lowThreshold) {
											countZ++;
										}
									}
								}
								if (countZ >= maxNum) {
									y = y + countZ / 2;
									bitStop = true;
									bitCounter = bitCounter + 1;
								}

								break;
							case 9:
								bitStop = true;
								break;
							}
							bitCounter = bitCounter + 1;
						} else {
							switch (bitCounter) {
							case 0:
								bitStart = true;
								break;
							case 1:
								bit2 = true;
								break;
							case 2:
								bit2 = false;
								break;
							case 3:
								bit8 = true;
								break;
							case 4:
								bit8 = false;
								break;
							case 5:
								bit32 = true;
								break;
							case 6:
								bit32 = false;
								break;
							case 7:
								bit128 = true;
								for (int m = 0; m < maxNum + 2; m++) {
									if (m + y < mSize) {
										if (pbData[m + y] < lowThreshold) {
											countZ++;
										}
									}
								}
								if (countZ >= maxNum) {
									y = y + countZ / 2;
									bitStop = true;
									bitCounter = bitCounter + 1;
								}

								break;
							case 8:
								bit128 = false;
								bitStop = true;
								break;
							default:
								y = mSize;
								break;
							}
							bitCounter = bitCounter + 2;
						}
						lengthValue = 0;

						// A half completes once both its start and stop cells are seen; the first
						// half gives the high nibble and the second the low one. Example: bit2 and
						// bit32 in the first half give 16 + 64 = 80, bit8 in the second adds 2, so
						// the byte is 82.
						if (bitStart == true && bitStop == true) {
							if (isFirstHalf == true) {
								
								halfByte = 0;
								isFirstHalf = false;
								if (bit2 == true)
									halfByte = halfByte + 16;
								if (bit8 == true)
									halfByte = halfByte + 32;
								if (bit32 == true)
									halfByte = halfByte + 64;
								if (bit128 == true)
									halfByte = halfByte + 128;
								bitStart = false;
								bit2 = false;
								bit8 = false;
								bit32 = false;
								bit128 = false;
								bitStop = false;
								// After a half, the next edge sought is a rise above
								// highThreshold.
								is0 = false;
								lengthValue = 0;
								bitCounter = 0;
							} else {
								
								isFirstHalf = true;
								byteInt = 0;

								if (bit2 == true)
									byteInt = byteInt + 1;
								if (bit8 == true)
									byteInt = byteInt + 2;
								if (bit32 == true)
									byteInt = byteInt + 4;
								if (bit128 == true)
									byteInt = byteInt + 8;

								halfByte = halfByte + byteInt;
								m_listData.add((byte) (halfByte & 0xFF));

								// startPoint marks where the first byte completed and endPoint
								// where the latest one did, as indices into the decoder's input.
								if (m_listData.size() == 1) {
									startPoint = y;
								} else {
									endPoint = y;
								}
								bitStart = false;
								bit2 = false;
								bit8 = false;
								bit32 = false;
								bit128 = false;
								bitStop = false;
								is0 = false;
								lengthValue = 0;
								bitCounter = 0;
							}
						}
					}
				} else {

					// Rising edge: the low run's length updates the cells the same way; a
					// bitCounter with no case here ends the decode.
					if (num > highThreshold) {
						is0 = true;
						if (lengthValue > minNum && lengthValue < maxNum) {
							switch (bitCounter) {
							case 0:
								bitStart = true;
								break;
							case 1:
								break;
							case 2:
								bit2 = false;
								break;
							case 3:
								break;
							case 4:
								bit8 = false;
								break;
							case 5:
								break;
							case 6:
								bit32 = false;
								break;
							case 7:
								break;
							case 8:
								bit128 = false;
								break;
							default:
								y = mSize;
								continue;
							}
							bitCounter = bitCounter + 1;
						} else {
							switch (bitCounter) {
							case 0:
								bitStart = false;
							case 1:
								bit2 = false;
								break;
							case 2:
								bit2 = true;
								break;
							case 3:
								bit8 = false;
								break;
							case 4:
								bit8 = true;
								break;
							case 5:
								bit32 = false;
								break;
							case 6:
								bit32 = true;
								break;
							case 7:
								bit128 = false;
								break;
							default:
								y = mSize;
								continue;
							}
							bitCounter = bitCounter + 2;
						}
						lengthValue = 0;
					}
				}
			}
		}
		
		// The collected bytes are copied into an array; null when no byte completed.
		pbData = null;
		int dataLen = m_listData.size();
		if (dataLen > 0) {
			byte[] bData = new byte[dataLen];

			for(int j=0;j<dataLen;j++){
				bData[j] = (byte) (m_listData.get(j) & 0xFF);
			}
			m_listData.clear();
			m_listData = null;

			return bData;
		}

		return null;
	}
	
	// Same decoding as wavDataParser2SUpDown, with the bit cells starting on a falling level.
	private byte[] wavDataParser2S(short[] sourcedata, int totalData) {
		// Mirror of wavDataParser2SUpDown with the level tests swapped, so the cell rules there
		// apply unchanged.
		startPoint = -1;
		endPoint = -1;
		
		short[] pbData = new short[totalData];
		int mSize = totalData;
		System.arraycopy(sourcedata, 0, pbData, 0, totalData);
		
		List<Byte> m_listData = new ArrayList<Byte>();
		pbData[mSize - 1] = 0;
		int bitCounter = 1;
		int lengthValue = -1;
		int byteInt = 0;
		boolean is0 = true;
		boolean bit2 = false;
		boolean bit8 = false;
		boolean bit32 = false;
		boolean bit128 = false;
		boolean bitStart = true;
		boolean bitStop = false;
		int halfByte = 0;
		boolean isFirstHalf = true;
		
		int pointY;
		// Skips leading samples up to the first one below lowThreshold.
		for (pointY = 0; pointY < mSize && pbData[pointY] >= lowThreshold; pointY++) {
		}
		pointY = pointY - 1;
		if (pointY < mSize) {

			for (int y = pointY + 1; y < mSize; y++) {

				lengthValue++;
				if (bitCounter > 10) {
					y = mSize;
					continue;
				}
				
				short num = pbData[y];

				// is0 true here means the signal is low and the next edge sought is a rise above
				// highThreshold.
				if (is0 == true) {
					if (num > highThreshold) {

						is0 = false;

						int countZ = 0;

						if (lengthValue > minNum && lengthValue < maxNum) {
							switch (bitCounter) {
							case 0:
								bitStart = false;
								break;
							case 1:
								break;
							case 2:
								bit2 = true;
								break;
							case 3:
								break;
							case 4:
								bit8 = true;
								break;
							case 5:
								break;
							case 6:
								bit32 = true;
								break;
							case 7:
								break;
							case 8:
								bit128 = true;
								// Same stop look-ahead as the other decoder, counting samples
								// above highThreshold instead.
								for (int m = 0; m < maxNum + 2; m++) {
									if (m + y < mSize) {
										if (pbData[m + y] > highThreshold) {
											countZ++;
										}
									}
								}
								if (countZ >= maxNum) {
									y = y + countZ / 2;
									bitStop = true;
									bitCounter = bitCounter + 1;
								}

								break;
							case 9:
								bitStop = true;
								break;
							}
							bitCounter = bitCounter + 1;
						} else {
							switch (bitCounter) {
							case 0:
								bitStart = true;
								break;
							case 1:
								bit2 = true;
								break;
							case 2:
								bit2 = false;
								break;
							case 3:
								bit8 = true;
								break;
							case 4:
								bit8 = false;
								break;
							case 5:
								bit32 = true;
								break;
							case 6:
								bit32 = false;
								break;
							case 7:
								bit128 = true;
								for (int m = 0; m < maxNum + 2; m++) {
									if (m + y < mSize) {
										if (pbData[m + y] > highThreshold) {
											countZ++;
										}
									}
								}
								if (countZ >= maxNum) {
									y = y + countZ / 2;
									bitStop = true;
									bitCounter = bitCounter + 1;
								}

								break;
							case 8:
								bit128 = false;
								bitStop = true;
								break;
							default:
								y = mSize;
								break;
							}
							bitCounter = bitCounter + 2;
						}
						lengthValue = 0;

						if (bitStart == true && bitStop == true) {
							if (isFirstHalf == true) {
								
								halfByte = 0;
								isFirstHalf = false;
								if (bit2 == true)
									halfByte = halfByte + 16;
								if (bit8 == true)
									halfByte = halfByte + 32;
								if (bit32 == true)
									halfByte = halfByte + 64;
								if (bit128 == true)
									halfByte = halfByte + 128;
								bitStart = false;
								bit2 = false;
								bit8 = false;
								bit32 = false;
								bit128 = false;
								bitStop = false;
								is0 = false;
								lengthValue = 0;
								bitCounter = 0;
							} else {
							
								isFirstHalf = true;
								byteInt = 0;

								if (bit2 == true)
									byteInt = byteInt + 1;
								if (bit8 == true)
									byteInt = byteInt + 2;
								if (bit32 == true)
									byteInt = byteInt + 4;
								if (bit128 == true)
									byteInt = byteInt + 8;

								halfByte = halfByte + byteInt;
								m_listData.add((byte) (halfByte & 0xFF));

								if (m_listData.size() == 1) {
									startPoint = y;
								} else {
									endPoint = y;
								}
								bitStart = false;
								bit2 = false;
								bit8 = false;
								bit32 = false;
								bit128 = false;
								bitStop = false;
								is0 = false;
								lengthValue = 0;
								bitCounter = 0;
							}
						}
					}
				} else {

					if (num < lowThreshold) {
						is0 = true;
						if (lengthValue > minNum && lengthValue < maxNum) {
							switch (bitCounter) {
							case 0:
								bitStart = true;
								break;
							case 1:
								break;
							case 2:
								bit2 = false;
								break;
							case 3:
								break;
							case 4:
								bit8 = false;
								break;
							case 5:
								break;
							case 6:
								bit32 = false;
								break;
							case 7:
								break;
							case 8:
								bit128 = false;
								break;
							default:
								y = mSize;
								continue;
							}
							bitCounter = bitCounter + 1;
						} else {
							switch (bitCounter) {
							case 0:
								bitStart = false;
							case 1:
								bit2 = false;
								break;
							case 2:
								bit2 = true;
								break;
							case 3:
								bit8 = false;
								break;
							case 4:
								bit8 = true;
								break;
							case 5:
								bit32 = false;
								break;
							case 6:
								bit32 = true;
								break;
							case 7:
								bit128 = false;
								break;
							default:
								y = mSize;
								continue;
							}
							bitCounter = bitCounter + 2;
						}
						lengthValue = 0;
					}
				}
			}
		}
		
		pbData = null;
		int dataLen = m_listData.size();
		if (dataLen > 0) {
			byte[] bData = new byte[dataLen];

			for(int j=0;j<dataLen;j++){
				bData[j] = (byte) (m_listData.get(j) & 0xFF);
			}
			m_listData.clear();
			m_listData = null;

			return bData;
		}

		return null;
	}

	/**
	 * Set by the decoders and read by wavgetDataFromWaveParser right after each decode, so another
	 * decode in between overwrites them.
	 */
	int startPoint = -1;
	int endPoint = -1;
	
	/**
	 * 0 selects the high-first decoder and rising-edge alignment in the preamble search, 1 the
	 * low-first ones; any other value decodes nothing.
	 */
	private int iParserSwithch = 0;
	public void setParserSwitch(int opt) {
		iParserSwithch = opt;
	}
	
	/**
	 * Sets each threshold to half the peak or trough of the last preamble window, but only while
	 * both magnitudes lie strictly between 1000 and 20000. Example: 4000/-4000 with currentMaxAmp
	 * 12000 and currentMinAmp -11000 become 6000/-5500; once a threshold leaves that range,
	 * adjustment stops for good.
	 */
	private void wavDynamicAdjustThreshold() {
		if (highThreshold < 20000 && lowThreshold > -20000 && highThreshold > 1000 && lowThreshold < -1000) {
			highThreshold = (short) (currentMaxAmp/2);
			lowThreshold = (short) (currentMinAmp/2);
		}
	}
	
	/**
	 * Spans of 50 samples or fewer are dropped undecoded; null means the swipe is still arriving,
	 * was too short or could not be decoded.
	 */
	public byte[] wavDataParser(short[] psBuffer, int mSize) {
		byte[] bData = null;
		short[] pbData = wavSearchData(psBuffer, mSize);
		if (pbData != null && pbData.length > 50) {
			if (_mReaderHelper != null) {
				_mReaderHelper.WriteLogIntoFile("Get the data, length = "
						+ pbData.length);
			}

			bData = wavgetDataFromWaveParser(pbData, pbData.length, true);
			pbData = null;
		}
		return bData;
	}

	public byte[] wavgetDataFromWaveParser(short[] pbData, int pbDataLen,
			boolean bCompleted) {
		
		byte[] bData = null;

		short[] samplesAfterPreamble = null;
		int preAmbleEndPnt = 0;
		String strFileName = null;
		
		int validatedDataLen = pbData.length;
		preAmbleEndPnt = wavPreAmbleProcess(pbData, validatedDataLen);	// find where the data after the preamble starts
		
		// Logging happens before the preamble check, so spans whose preamble is not found are
		// saved too.
		if (_bSaveLog == true) {
			strFileName = writethedata(pbData, pbData.length, bCompleted);
		}

		if (_mReaderHelper != null) {
			_mReaderHelper.WriteLogIntoFile("preAmbleEndPnt is "
					+ String.valueOf(preAmbleEndPnt) + ", total length is "
					+ String.valueOf(validatedDataLen)
					+ ", iParserSwithch is " + String.valueOf(iParserSwithch)
					+ ", file is " + strFileName);
		}

		if (preAmbleEndPnt == -1) {
			return null;
		}
		
		// Skipped on devices whose model name starts with the prefix tested here, so their
		// thresholds stay as set.
		if (!Build.MODEL.toLowerCase().startsWith("adr63"))
		{
			wavDynamicAdjustThreshold();
		}
		
		// If the preamble end is at or past the last sample, nothing remains to decode and null is
		// returned.
		int finalLen = validatedDataLen - preAmbleEndPnt;
		if (finalLen > 0) {
			samplesAfterPreamble = new short[finalLen];
			System.arraycopy(pbData, preAmbleEndPnt, samplesAfterPreamble, 0, finalLen);
		}
		if (samplesAfterPreamble == null) {
			return null;
		}
		
		// Only 0 and 1 select a decoder; any other switch value leaves bData null.
		switch(iParserSwithch)
		{
		case 0:
			bData = wavDataParser2SUpDown(samplesAfterPreamble, samplesAfterPreamble.length);
			break;
		case 1:
			bData = wavDataParser2S(samplesAfterPreamble, samplesAfterPreamble.length);
			break;
		}
		
		if (bData != null && bData.length > 0) {
			// Only the samples between the first and last completed byte are analysed when both
			// points are known; otherwise the whole remainder is.
			if (startPoint != -1 && endPoint != -1 && endPoint > startPoint) {
				short[] arrayToEvaluate = new short[endPoint-startPoint+1];
				System.arraycopy(samplesAfterPreamble, startPoint, arrayToEvaluate, 0, endPoint-startPoint+1);
				WaveformAnalyze.setWaveformData(arrayToEvaluate);
			}
			else
			{
				WaveformAnalyze.setWaveformData(samplesAfterPreamble);
			}
			
			// the command was not accepted: retry once on the calibrated waveform
			if (_mReaderHelper != null
					&& _mReaderHelper.ProcessCommandReturn(bData, true) == false) {

				// The second decode's result replaces bData even when it is null or empty, and
				// whether ProcessCommandReturn accepts it is not checked again.
				short[] calibratedSamples = WaveformAnalyze.calibrationWaveformData(samplesAfterPreamble);
						
				switch(iParserSwithch)
				{
				case 0:
					bData = wavDataParser2SUpDown(calibratedSamples, calibratedSamples.length);
					break;
				case 1:
					bData = wavDataParser2S(calibratedSamples, calibratedSamples.length);
					break;
				}
				if (bData != null && bData.length > 0) {
					if (_mReaderHelper != null) {
						_mReaderHelper.ProcessCommandReturn(bData, true);
					}
				}
			}
		}

		samplesAfterPreamble = null;
		return bData;
	}

	// Decodes the run lengths into a bit string until one of the preamble patterns appears.
	private int wavPreAmbleProcess(short[] theData) {
		// Each pattern is two 10-bit preamble units followed by two 10-bit stop units, the same
		// units oneByteBW and oneByteSTOP hold in the other search; preamble2 is the bitwise
		// complement for the other polarity.
		String preamble1 = "1100110010110011001010110100101011010010";
		String preamble2 = "0011001101001100110101001011010100101101";
		short maxValue = 0;
		short minValue = 0;
		String strBits = "";
		short posSamples = 0;
		short negSamples = 0;
		// Samples inside the thresholds change neither counter, so runs are measured in loud
		// samples only. When a run ends, a length of minNum to maxNum - 1 adds one bit, a longer
		// run two, a shorter one none.
		for (int i = 0; i < theData.length; i++) {
			if (theData[i] > highThreshold) {
				if (posSamples == 0) {
					if (negSamples >= minNum && negSamples < maxNum) {
						strBits = strBits + "0";
					} else if (negSamples >= maxNum) {
						strBits = strBits + "00";
					} else if (negSamples >= maxNum * 3) {
						strBits = "";
					}
					negSamples = 0;
				}
				posSamples++;
				if (theData[i] > maxValue) {
					maxValue = theData[i];
				}
			} else if (theData[i] < lowThreshold) {
				if (negSamples == 0) {
					if (posSamples >= minNum && posSamples < maxNum) {
						strBits = strBits + "1";
					} else if (posSamples >= maxNum) {
						strBits = strBits + "11";
					} else if (posSamples >= maxNum * 3) {
						strBits = "";
					}
					posSamples = 0;
				}
				negSamples++;
				if (theData[i] < minValue) {
					minValue = theData[i];
				}
			}
			// Over 120 bits (three pattern lengths) must have been collected before the test, so a
			// match needs a lead-in before it.
			if (strBits.length() > preamble1.length() * 3
					&& (strBits.endsWith(preamble1) || strBits.endsWith(preamble2))) {
				currentMaxAmp = maxValue;
				currentMinAmp = minValue;
				return i;
			}
		}
		return -1;
	}

	// Returns the index of the first sample after the preamble, or -1 if none was found.
	private int wavPreAmbleProcess(short[] theData, int mSize) {
		
		// With the default rates, (int)(32000 / 9600) = 3, so the preamble length is 3 * 15 * 20 =
		// 900 samples, each trial starts 900 / 5 = 180 samples after the loud sample that triggers
		// it, and evaluateCounter is 3 * 10 = 30.
		int preAmbleLength = (int) ((float) frequenceAudio / baudRate) * 15 * 20;
		double Apm_Variation = 0.4;
		double device_Apm_Hg = 0;
		double device_Apm_lw = 0;
		double neg_device_Apm_Hg = 0;
		double neg_device_Apm_lw = 0;
		short device_Apm_Base_Low = 0;
		short device_Apm_Base_High = 0;
		short pre_A_Thresh_Gap = 5;
		
		int preAmbleUnitLengthInBit = 10;
		// The defaults give 5 samples per bit and 50 per unit. correlate_Thresh is 10 * 10 / 100 =
		// 1 by integer division, so a unit counts as a preamble unit only with no differing bits
		// and as the stop unit with at most one.
		int samPerBit = sampleRate / baudRate;
		int bitsSamples = preAmbleUnitLengthInBit * sampleRate / baudRate;
		double correlate_Thresh = preAmbleUnitLengthInBit * 10 / 100;
		
		int k = 0;
		int evalStart = 0;
		int preAmbleStartPnt = 0;
		int lastEvalStart = 0;
		int positive_num = 0;
		int negative_num = 0;
		int outlier_num = 0;
		int evaluateCounter = 30;
		evaluateCounter = (int) ((float) frequenceAudio / baudRate) * 10;
		
		// expected preamble unit
		short[] oneByteBW = new short[preAmbleUnitLengthInBit];
		oneByteBW[0] = 1;
		oneByteBW[1] = 1;
		oneByteBW[4] = 1;
		oneByteBW[5] = 1;
		oneByteBW[8] = 1;
		
		// Collects the 10 bits read from the signal as +1 or -1, mapped to 1 and 0 before
		// comparison.
		short[] One_Byte = new short[preAmbleUnitLengthInBit];
		
		// expected stop character that follows the preamble
		short oneByteSTOP[] = new short[preAmbleUnitLengthInBit];
		oneByteSTOP[0] = 1;
		oneByteSTOP[2] = 1;
		oneByteSTOP[3] = 1;
		oneByteSTOP[5] = 1;
		oneByteSTOP[8] = 1;
		boolean bPreAmblePreFound = false;
		
		do {
			// Each sample outside the thresholds starts a trial; a failed trial resumes the scan
			// just after its evaluation point.
			if (theData[k] > highThreshold || theData[k] < lowThreshold) {
				evalStart = k + preAmbleLength / 5;
				preAmbleStartPnt = evalStart;
				
				if (evalStart + evaluateCounter >= mSize) {
					return -1;
				}
				positive_num = 0;
				negative_num = 0;
				outlier_num = 0;
				
				// The window's peak and trough become currentMaxAmp and currentMinAmp even when
				// the trial fails.
				short maxValue = theData[evalStart];
				short minValue = theData[evalStart];
				
				for (int kk = evalStart; kk < evalStart + evaluateCounter; kk++) {
					if (theData[kk] > maxValue) {
						maxValue = theData[kk];
					}
					if (theData[kk] < minValue) {
						minValue = theData[kk];
					}
				}
				currentMaxAmp = maxValue;
				currentMinAmp = minValue;
				
				// Acceptance bands are 1.4 +/- 0.4 times a base of peak / 1.4 plus a gap of 5.
				// Example: peak 14000 gives base 10005 and the band 6003 to 14007; trough -14000
				// gives -14007 to -6003.
				device_Apm_Base_High = (short) ((float) maxValue / 1.4 + pre_A_Thresh_Gap);
				device_Apm_Base_Low = (short) ((float) minValue / 1.4 - pre_A_Thresh_Gap);
				
				if (device_Apm_Base_High > 0) {
					device_Apm_Hg = device_Apm_Base_High * (1 + Apm_Variation);
					device_Apm_lw = device_Apm_Base_High * (1 - Apm_Variation);
				} else {
					device_Apm_lw = device_Apm_Base_High * (1 + Apm_Variation);
					device_Apm_Hg = device_Apm_Base_High * (1 - Apm_Variation);
				}
				
				if (device_Apm_Base_Low > 0) {
					neg_device_Apm_Hg = device_Apm_Base_Low * (1 + Apm_Variation);
					neg_device_Apm_lw = device_Apm_Base_Low * (1 - Apm_Variation);
				} else {
					neg_device_Apm_lw = device_Apm_Base_Low * (1 + Apm_Variation);
					neg_device_Apm_Hg = device_Apm_Base_Low * (1 - Apm_Variation);
				}
				
				for (int i2 = evalStart; i2 < evalStart + evaluateCounter; i2++) {
					if ((theData[i2] > device_Apm_lw) && (theData[i2] < device_Apm_Hg)) {
						positive_num++;
					} else if ((theData[i2] > neg_device_Apm_lw) && (theData[i2] < neg_device_Apm_Hg)) {
						negative_num++;
					} else {
						outlier_num++;
					}
				}
				
				// With 30 samples, a trial passes when at least 6 fall in each band and at most 6
				// in neither.
				if ((positive_num >= 0.2 * evaluateCounter) && (negative_num >= 0.2 * evaluateCounter)
						&& (outlier_num <= 0.2 * evaluateCounter)) {
					while (true) {
						// move back to the edge where the preamble unit starts
						int z = 0;
						int evalPeriod = 2 * bitsSamples;
						if (evalStart - evalPeriod < 0) {
							evalPeriod = evalStart;
						}
						short preambleThreshold = 0;
						// Searches back up to two units (100 samples by default) for a zero
						// crossing in the direction set by iParserSwithch. It is taken only if no
						// more than 7 of the 10 samples ending at the crossing lie on its pre-edge
						// side: z rises by one for each such sample and falls for each other, so
						// it is even and at most 4.
						for (int x = evalStart - 1; x >= evalStart - evalPeriod; x--) {
							if (iParserSwithch == 0) {
								if (theData[x] < preambleThreshold && theData[x + 1] > preambleThreshold) {
									for (int l2 = x; l2 > x - 2 * samPerBit; l2--) {
										if (theData[l2] < preambleThreshold) {
											z++;
										} else {
											z--;
										}
									}
									if (z <= samPerBit) {
										evalStart = x + 1;
										break;
									}
								}
							} else if (theData[x] > preambleThreshold && theData[x + 1] < preambleThreshold) {
								for (int l2 = x; l2 > x - 2 * samPerBit; l2--) {
									if (theData[l2] > preambleThreshold) {
										z++;
									} else {
										z--;
									}
								}
								if (z < samPerBit) {
									evalStart = x + 1;
									break;
								}
							}
							z = 0;
						}
						
						// Alignment landed where the previous pass did, so the unit loop ends and
						// the outer scan resumes from k + 1.
						if (evalStart == lastEvalStart) {
							break;
						}
						lastEvalStart = evalStart;
						
						// The unit plus one spare bit must fit inside the data.
						if (evalStart + bitsSamples + samPerBit >= mSize) {
							return -1;
						}
						
						// read one preamble unit: a short run gives one bit, a long run two
						int i = evalStart;
						int bitIndex = 0;
						while (i < evalStart + bitsSamples + samPerBit) {
							// Zero samples are passed over without ending a run; a run that
							// reaches the end of the data sets no bit.
							short Pos_Neg_Indicator = (short) (theData[i] > 0 ? 1 : -1);
							int runLength = 0;
							int j = i;
							while (j <= theData.length - 1) {
								if (theData[j] == 0) {
									j++;
									continue;
								}
								if (theData[j] * Pos_Neg_Indicator > 0) {
									runLength++;
									j++;
									continue;
								}
								// A short run gives one bit of its sign, any other run two, except
								// near the end of the unit where only one fits.
								if (runLength > minNum && runLength < maxNum) {
									One_Byte[bitIndex] = Pos_Neg_Indicator;
									bitIndex++;
								} else {
									One_Byte[bitIndex] = Pos_Neg_Indicator;
									if (bitIndex + 2 < preAmbleUnitLengthInBit) {
										One_Byte[bitIndex + 1] = Pos_Neg_Indicator;
										bitIndex = bitIndex + 2;
									} else {
										bitIndex++;
									}
								}
								i = j - 1;
								break;
							}
							// For switch 0, positive bits become 1 and negative or unset ones 0;
							// switch 1 inverts this.
							if (bitIndex >= preAmbleUnitLengthInBit) {
								for (int b = preAmbleUnitLengthInBit - 1; b >= 0; b--) {
									if (One_Byte[b] == 1) {
										One_Byte[b] = (short) (iParserSwithch == 0 ? 1 : 0);
									} else {
										One_Byte[b] = (short) (iParserSwithch == 0 ? 0 : 1);
									}
								}
								break;
							}
							i++;
						}
						
						// xorResult counts the bits that differ from the preamble unit.
						int xorResult = 0;
						for (int b = 0; b < preAmbleUnitLengthInBit; b++) {
							xorResult = xorResult + (oneByteBW[b] ^ One_Byte[b]);
						}
						if (!(xorResult < correlate_Thresh)) {
							// not a preamble unit any more: it must be the stop character
							xorResult = 0;
							for (int b = 0; b < preAmbleUnitLengthInBit; b++) {
								xorResult = xorResult + (oneByteSTOP[b] ^ One_Byte[b]);
							}
							if (xorResult > correlate_Thresh) {
								return -1;
							}
							// Returns the point where the last matched preamble unit ended plus
							// two units (100 samples by default) as the first data sample, but
							// only if at least one preamble unit matched before the stop unit.
							if (bPreAmblePreFound) {
								return preAmbleStartPnt + 2 * bitsSamples;
							}
							return -1;
						}
						// The next unit starts after the last sample read for this one.
						evalStart = i + 1;
						preAmbleStartPnt = evalStart;
						Arrays.fill(One_Byte, (short) 0);
						bPreAmblePreFound = true;
					}
				} else {
					k = evalStart;
					Arrays.fill(One_Byte, (short) 0);
				}
			}
		} while (++k < mSize);
		
		return -1;
	}

	/**
	 * Deletes every wave and text log in the log directory, whatever its age, and returns how many
	 * files matched, whether or not each delete succeeded. It returns 0 when no path is set, the
	 * path is not a directory, or an exception occurs.
	 */
	public int deleteLogFiles() {
		File dd = null;
		File[] files = null;
		if (_strSaveLogFilePath == null)
			return 0;

		try {
			dd = new File(_strSaveLogFilePath);
			if (dd.isDirectory()) {
				FilenameFilter ff;
				ff = new FilenameFilter() {
					public boolean accept(File dir, String name) {
						if ((name.endsWith(".wav") && name
								.startsWith("IDT_UniMag_Log_Wave"))
								|| (name.endsWith(".wav") && name
										.startsWith("X_IDT_UniMag_Log_Wave"))
								|| (name.endsWith(".txt") && name
										.startsWith("IDT_UniMag_Log_Txt"))
								|| (name.endsWith(".txt") && name
										.startsWith("UniMag_Log_Txt"))) {
							return true;
						}
						return false;
					}
				};
				files = dd.listFiles(ff);

				for (int i = 0; i < files.length; i++) {
					files[i].delete();
				}
				return files.length;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return 0;
	}

	/**
	 * Called by writethedata before each new log, so wave logs from earlier minutes do not pile up
	 * in the directory.
	 */
	public void deleteOldLogFiles() {
		File dd = null;
		File[] files = null;

		if (_strSaveLogFilePath == null)
			return;

		try {
			dd = new File(_strSaveLogFilePath);
			if (dd.isDirectory()) {
				FilenameFilter ff;
				ff = new FilenameFilter() {
					public boolean accept(File dir, String name) {
						// The clock is read again for each file name checked, so the cut-off can
						// move on during one listing.
						Calendar c = Calendar.getInstance();
						int mHour = 0;
						int mMinute = 0;
						int mDay = 0;

						mDay = c.get(Calendar.DAY_OF_MONTH);
						mHour = c.get(Calendar.HOUR_OF_DAY);
						mMinute = c.get(Calendar.MINUTE);
						String OOPCMFileN = String.format(
								"IDT_UniMag_Log_Wave_%02d_%02d_%02d", mDay,
								mHour, mMinute);
						String XOOPCMFileN = String.format(
								"X_IDT_UniMag_Log_Wave_%02d_%02d_%02d", mDay,
								mHour, mMinute);

						// A wave log is old when its name sorts, by string order and ignoring
						// case, before the prefix for the current day, hour and minute (two digits
						// each, so that 09 sorts before 10); files from
						// this minute share the prefix, sort after it and are kept. Text logs are
						// not touched.
						if ((name.startsWith("IDT_UniMag_Log_Wave") && name
								.compareToIgnoreCase(OOPCMFileN) < 0)
								|| (name.startsWith("X_IDT_UniMag_Log_Wave") && name
										.compareToIgnoreCase(XOOPCMFileN) < 0)) {
							return true;
						}
						return false;
					}
				};
				files = dd.listFiles(ff);

				for (int i = 0; i < files.length; i++) {
					files[i].delete();
				}
				return;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return;
	}
	
	public void setFrequenceAudio(int audioF) {
		frequenceAudio = audioF;
	}
	
	/**
	 * Writes the samples as a little-endian 16-bit WAV file and returns the bare file name, which
	 * is returned even when opening or writing fails.
	 */
	private String writethedata(short[] psBuffer, int mSize, boolean bcompleted) {
		deleteOldLogFiles();
		
		Calendar c = Calendar.getInstance();
		int mHour = 0;
		int mMinute = 0;
		int mDay = 0;
		int second = 0;

		mDay = c.get(Calendar.DAY_OF_MONTH);
		mHour = c.get(Calendar.HOUR_OF_DAY);
		mMinute = c.get(Calendar.MINUTE);
		second = c.get(Calendar.SECOND);

		String strFileN = null;

		// Example: day 5 at 14:07:09, rate 32000 and index 12 give a name ending in
		// _05_14_07_9_32000_12.wav; the seconds field is not padded.
		strFileN = String.format(
				"IDT_UniMag_Log_Wave_%02d_%02d_%02d_%d_%d_%d.wav", mDay, mHour,
				mMinute, second, frequenceAudio, fileIndex);
		if(_mReaderHelper!=null){
			_mReaderHelper.WriteLogIntoFile("FileName="+strFileN);
		}
		fileIndex++;
		if (fileIndex > 1000) {
			fileIndex = 0;
		}
		String strFileName = null;
		// Incomplete spans get the X_ prefix, which both delete filters also match.
		if (bcompleted == true) {
			strFileName = _strSaveLogFilePath + File.separator + strFileN;
		} else {
			strFileName = _strSaveLogFilePath + File.separator + "X_" + strFileN;
		}

		RandomAccessFile fisWriter;
		try {
			fisWriter = new RandomAccessFile(strFileName, "rw");
		} catch (FileNotFoundException e2) {
			e2.printStackTrace();
			return strFileN;
		}

		// The header is 44 bytes; its size and rate fields are patched after the data is written.
		byte[] wav_template = { 'R', 'I', 'F', 'F',	// "RIFF", 4
				0x30, 0x00, 0x00, 0x00,				// RIFF chunk size, patched below, 4
				'W', 'A', 'V', 'E',					// 4
				'f', 'm', 't', ' ',					// 4
				0x10, 0x00, 0x00, 0x00, 			// Header size of "fmt", 4
				0x01, 0x00, 						// 2
				0x01, 0x00, 						// 2 channel: 1
				(byte) 0x80, (byte) 0xBB, 0x00, 	// 4 sample per sec: 48000
				0x00, 
				0x00, 0x77, 0x01, 0x00, 			// 4 byte per sec
				0x02, 0x00, 						// 2: Byte per sample
				0x10, 0x00, 						// 2: bit per sample
				'd', 'a', 't', 'a', 				// 4
				0x00, 0x00, 0x00, 0x00 };

		try {
			fisWriter.write(wav_template);
		} catch (IOException e1) {
			e1.printStackTrace();
			try { fisWriter.close(); } catch (IOException e2) { }
			return strFileN;
		}

		// Each sample is written low byte first, as WAV requires.
		byte[] realBuffer = new byte[mSize * 2];
		for (int j = 0; j < mSize; j++) {
			realBuffer[j * 2] = (byte) (psBuffer[j] & 0xFF);
			realBuffer[j * 2 + 1] = (byte) ((psBuffer[j] >> 8) & 0xFF);
		}
		int dataBlock = mSize * 2;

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
			Thread.sleep(10);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
			try { fisWriter.close(); } catch (IOException e2) { }
			return strFileN;
		}

		// Offsets follow the header layout: RIFF size at 4, sample rate at 24, byte rate at 28,
		// data size at 40. For 1000 samples, dataBlock is 2000 and the RIFF size 2000 + 44 - 8 =
		// 2036; at 32000 Hz the byte rate is 64000.
		try {
			fisWriter.seek(4);
			long riffChunkSize = dataBlock + wav_template.length - 8;
			byte[] byteWaveLength = new byte[4];
			byteWaveLength[0] = (byte) (riffChunkSize & 0xFF);
			byteWaveLength[1] = (byte) ((riffChunkSize >> 8) & 0xFF);
			byteWaveLength[2] = (byte) ((riffChunkSize >> 16) & 0xFF);
			byteWaveLength[3] = (byte) ((riffChunkSize >> 24) & 0xFF);
			fisWriter.write(byteWaveLength);
			
			fisWriter.seek(24);
			byteWaveLength[0] = (byte) (frequenceAudio & 0xFF);
			byteWaveLength[1] = (byte) ((frequenceAudio >> 8) & 0xFF);
			byteWaveLength[2] = (byte) ((frequenceAudio >> 16) & 0xFF);
			byteWaveLength[3] = (byte) ((frequenceAudio >> 24) & 0xFF);
			fisWriter.write(byteWaveLength);
			
			int byteRate = frequenceAudio*2;
			
			fisWriter.seek(28);
			byteWaveLength[0] = (byte) (byteRate & 0xFF);
			byteWaveLength[1] = (byte) ((byteRate >> 8) & 0xFF);
			byteWaveLength[2] = (byte) ((byteRate >> 16) & 0xFF);
			byteWaveLength[3] = (byte) ((byteRate >> 24) & 0xFF);
			fisWriter.write(byteWaveLength);

			fisWriter.seek(40);
			byteWaveLength[0] = (byte) (dataBlock & 0xFF);
			byteWaveLength[1] = (byte) ((dataBlock >> 8) & 0xFF);
			byteWaveLength[2] = (byte) ((dataBlock >> 16) & 0xFF);
			byteWaveLength[3] = (byte) ((dataBlock >> 24) & 0xFF);
			fisWriter.write(byteWaveLength);

			fisWriter.close();
		} catch (IOException e) {
			e.printStackTrace();
			try { fisWriter.close(); } catch (IOException e2) { }
			return strFileN;
		}

		return strFileN;
	}

	public void setMsgReceiver(uniMagReaderHelper mHelper) {
		_mReaderHelper = mHelper;
	}

	// Turns a band-limited waveform into a square wave of +/-ApmBase, one level per half period.
	public short[] convertBBWave(short[] theData, int mSize) {
		short ApmBase=30000;
		short[] wavOutData=null;
		
		try {
			// firstPeak is the index of the lowest negative sample among the first four, or 0 if
			// none is negative; the scans below skip that many samples at the start and one more
			// than that at the end.
			int firstPeak=0;
			int startingAmp=0;
			int evalStartingPnts=4;
			
			for (int t=0; t<evalStartingPnts; t++) {
				if (theData[t]<startingAmp) {
					startingAmp=theData[t];
					firstPeak=t;
				}
			}
			
			int[] WavDelta=new int[mSize];
			
			// WavDelta holds the slope between neighbouring samples; entries outside the scanned
			// range stay 0.
			for (int t=firstPeak; t<mSize-firstPeak-1; t++) {
				WavDelta[t]=theData[t+1]-theData[t];
				// A flat step takes the sign of the previous slope as +1 or -1, so a plateau never
				// counts as a turning point; a flat first step has no previous slope and gets -1.
				if (WavDelta[t]==0) {
					WavDelta[t]=(t > 0) ? WavDelta[t-1] : 0;
					if (WavDelta[t]>0) {
						WavDelta[t]=1;
					} else {
						WavDelta[t]=-1;
					}
				} 
			}
			
			wavOutData=new short[mSize];
			
			int x=0;
			int y=0;
			int tempY=0;
			int outPos=0;
			int oneNum=1;
			int pnts_needToAdjust=0;
			int maxNum_nn=5;			
			int Large_bit=0;
			
			for (int j=firstPeak; j<mSize-firstPeak-1; j++) {
				// A turning point is where the slope changes sign or touches zero; the segment
				// that ends there is written out.
				if (WavDelta[j]*WavDelta[j+1]<=0) {
					// find the next peak in the same direction
					x=0;
					tempY=0;
					// The look-ahead is about two short runs minus what this run already holds:
					// with maxNum 6, oneNum 3 and no pending adjustment it is (6 - 1) * 2 - 3 - 0
					// = 7 samples.
					maxNum_nn=(maxNum-1)*2-oneNum-pnts_needToAdjust;
					pnts_needToAdjust=0;
					if (j+2+maxNum_nn>=mSize) {
						break;
					}
					
					// Finds the latest sample in the window that goes beyond the turning value in
					// the same direction, so ripples just past a peak join the current level;
					// tempY starts at 0, so only samples at or above 0 after a peak, or at or
					// below 0 after a trough, qualify.
					for (int h=1; h<=maxNum_nn; h++) {
						if (WavDelta[j]>0) {
							if  (theData[j+1]<theData[j+1+h]) {
								if (tempY<=theData[j+1+h]) {
									tempY=theData[j+1+h];
									x=h;
								}
							}	
						} else {
							if (theData[j+1]>theData[j+1+h]) {
								if (tempY>=theData[j+1+h]) {
									tempY=theData[j+1+h];
									x=h;
								}
							}	
						}
					}
					oneNum=oneNum+x;
					int tolerateNum=0;
					float valueTolerance=0;
					// Samples within 20% of the turning value also extend the level when at least
					// 3 are found; integer arithmetic truncates the tolerance, so a turning value
					// of 1234 gives 246.
					valueTolerance=Math.abs(theData[j+1]*20/100);
					
					for (int it_tolerance=x+1; it_tolerance<=maxNum_nn; it_tolerance++) {
						if (j+1+it_tolerance<mSize) {
							if (Math.abs(theData[it_tolerance+j+1]-theData[j+1])<valueTolerance) {
								tolerateNum=tolerateNum+1;
							}
						}
					}
					if (tolerateNum>=3) {
						oneNum=oneNum+tolerateNum;
						x=x+tolerateNum;
					}

					short tempNu=0;
					// A segment rising into a peak is written as -ApmBase and one falling into a
					// trough as +ApmBase.
					tempNu=(short) ((WavDelta[j]>0) ? (ApmBase*-1) : (ApmBase*1));
					
					for (y=0; y<oneNum; y++) {
						wavOutData[outPos+y]=tempNu;
					}
					
					// Edges between runs are nudged: after a run of exactly maxNum, a run of
					// minNum + 1 takes over the previous run's last sample; after a run of minNum
					// + 1, a run of maxNum or longer gives its first sample to the previous level;
					// any other long run shortens the next look-ahead by one.
					if (oneNum != maxNum && oneNum<2*(maxNum-1)) {
						if ((oneNum == minNum+1 || oneNum>=2*(maxNum-1)) && Large_bit==maxNum) {
							wavOutData[outPos-1] = tempNu;
						}
					} else if (Large_bit==minNum+1) {
						wavOutData[outPos] = (short) (tempNu*-1);
					} else {
						pnts_needToAdjust=1;
					}
					Large_bit=oneNum;
					outPos=outPos+oneNum;
					oneNum=1;
					// j skips the samples already absorbed by the look-ahead and tolerance.
					j=j+x;
				} else {
					oneNum=oneNum+1;
				}
			}
			// Samples after the last turning point stay 0.
			return wavOutData;
		}
		finally
		{
			// Runs on every exit once wavOutData exists, including one caused by an exception.
			if ((_bSaveLog == true) && (_mReaderHelper != null) && (wavOutData != null))
				_mReaderHelper.WriteLogIntoFile("Exiting Conversion. Converted Data Length is "+String.valueOf(wavOutData.length));
		}
	}
}
