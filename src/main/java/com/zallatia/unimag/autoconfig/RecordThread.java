/*
 * Captures mono 16-bit PCM from the microphone and hands each chunk to a WaveformParser while
 * another thread plays audio. initializeAudioRecord must run before run(). It builds the
 * AudioRecord at a candidate frequency and picks the record and read buffer sizes, either from a
 * ConfigHelper or from a stored ConfigParameter, which it fills in when sizes are missing. Setup
 * failures release the recorder and surface as ConfigMinorAdjustmentException. run() coordinates
 * with other threads through two shared monitors. It signals recordMutex once capture starts and
 * waits on playMutex before reading. It stops when playback ends, recording stops or 262144 bytes
 * are read, then signals recordMutex again.
 */
package com.zallatia.unimag.autoconfig;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.zallatia.unimag.util.AudioControl;
import com.zallatia.unimag.util.Log;

/**
 * Service object used for reading data from the mic.
 */
public class RecordThread implements Runnable {

	/**
	 * With mono 16-bit PCM, each sample takes two bytes, so byte counts in run() are twice the
	 * sample counts.
	 */
	public static final int RECORD_CHANNEL = AudioFormat.CHANNEL_IN_MONO;

	public static final int PCM_ENCODING = AudioFormat.ENCODING_PCM_16BIT;

	public static final String LOG_TAG = "AutoConfig";

	/**
	 * The Object to synchronize the recording status
	 */
	private Object recordMutex = null;

	/**
	 * The Object to synchronize the playing status
	 */
	private Object playMutex = null;

	/**
	 * The configuration helper instance
	 */
	private ConfigHelper configHelper = null;

	/**
	 * The configuration data object
	 */
	private ConfigParameter configParameter = null;

	/**
	 * The wave form parser reference
	 */
	private WaveformParser waveformParser = null;

	/**
	 * The audio record instance
	 */
	private AudioRecord audioRecord = null;

	/**
	 * The buffer size of the audio record
	 */
	private int audioRecordBufferSize;

	/**
	 * The buffer length for reading audio captured
	 */
	private int readBufferSize;

	/**
	 * The frequency of data stream from mic.
	 */
	private int inputFrequency;

	/**
	 * Constructor taking a ConfigHelper instance.
	 */
	RecordThread(WaveformParser waveformParser, Object recordMutex,
			Object playMutex, ConfigHelper configHelper) {
		this.waveformParser = waveformParser;
		this.recordMutex = recordMutex;
		this.playMutex = playMutex;
		this.configHelper = configHelper;
	}

	/**
	 * Constructor taking a ConfigParameter instance.
	 */
	RecordThread(WaveformParser waveformParser, Object recordMutex,
			Object playMutex, ConfigParameter configParameter) {
		this.waveformParser = waveformParser;
		this.recordMutex = recordMutex;
		this.playMutex = playMutex;
		// A null configHelper selects the fixed-parameter path in initializeAudioRecord, which
		// reads and fills the buffer sizes stored in configParameter.
		this.configHelper = null;
		this.configParameter = configParameter;
	}

	public ConfigParameter getConfigParameter() {
		return this.configParameter;
	}

	/**
	 * A frequency of 0 skips creating the recorder and only sets readBufferSize. Any failure
	 * releases a partly built recorder and is rethrown as ConfigMinorAdjustmentException.
	 */
	public void initializeAudioRecord(int candidiateFrequency)
			throws ConfigMinorAdjustmentException {
		// Initialize data record
		int minimumReadBufferByteSize = 0;
		if (candidiateFrequency != 0) {
			int minBufferSize = 0;
			try {
				minBufferSize = AudioRecord.getMinBufferSize(candidiateFrequency,
						RECORD_CHANNEL, PCM_ENCODING);
				// The platform reports errors as zero or negative sizes. The helper is still
				// called with 4096 before throwing, and its result is not used.
				if (minBufferSize <= 0) {
					if (configHelper != null) {
						configHelper.getNextAudioBufferSize(4096);
					}
					// Return if the minimum buffer size is invalid
					throw new ConfigMinorAdjustmentException(
							"Audio device has an invalid minimum buffer size : "
									+ minBufferSize);
				}

				if (configHelper != null) {
					this.audioRecordBufferSize = configHelper
							.getNextAudioBufferSize(minBufferSize);
				} else {
					this.audioRecordBufferSize = this.configParameter
							.getAudioRecordBufferSize();
					if (audioRecordBufferSize <= 0) {
						minimumReadBufferByteSize = AudioRecord.getMinBufferSize(
								candidiateFrequency,
								AudioFormat.CHANNEL_CONFIGURATION_MONO, PCM_ENCODING);

						// For example, a minimum of 1024 bytes gives a 16384-byte record buffer
						// and later a 4096-byte read buffer (four times the minimum). Both are
						// saved back into configParameter.
						audioRecordBufferSize = minimumReadBufferByteSize * 16;
						this.configParameter
								.setAudioRecordBufferSize(audioRecordBufferSize);
					}
				}

				Log.i(LOG_TAG, "Trying with Input Frequency = ["
						+ candidiateFrequency + "]");
				Log.i(LOG_TAG, "Trying with Minimun Buffer  = [" + minBufferSize
						+ "]");
				Log.d(LOG_TAG, "Trying with Buffer  = [" + audioRecordBufferSize
						+ "]");
				audioRecord = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION,
						candidiateFrequency, RECORD_CHANNEL, PCM_ENCODING,
						audioRecordBufferSize);

				// The constructor can return an unusable recorder instead of throwing, so this
				// state check is needed. Releasing the recorder frees its native resources before
				// the failure is reported.
				if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
					audioRecord.release();
					audioRecord = null;
					throw new ConfigMinorAdjustmentException(
							"Audio Record was not created properly");
				}

				// inputFrequency is set only after the recorder initializes, so run() can use
				// inputFrequency > 0 together with a non-null audioRecord as its sign of a usable
				// setup.
				this.inputFrequency = candidiateFrequency;

				Log.d(LOG_TAG, "Record Thread: Input Frequency = ["
						+ inputFrequency + "]");
				Log.d(LOG_TAG, "Record Thread: Minimum Buffer  = [" + minBufferSize
						+ "]");
				Log.i(LOG_TAG, "Record Thread: Audio Record Buffer  = ["
						+ audioRecordBufferSize + "]");

			} catch (IllegalArgumentException iae) {
				Log.i(LOG_TAG, "Record Thread: " + iae.getMessage());
				if (audioRecord != null) {
					audioRecord.release();
					audioRecord = null;
				}
				// In helper mode the read-size call is made on failed attempts as well, and its
				// result is discarded here.
				if (configHelper != null) {
					configHelper.getNextReadBufferSize();
				}
				throw new ConfigMinorAdjustmentException(iae.getMessage());
			} catch (Exception e) {
				Log.i(LOG_TAG, "Record Thread: " + e.getMessage());
				if (audioRecord != null) {
					audioRecord.release();
					audioRecord = null;
				}
				if (configHelper != null) {
					configHelper.getNextReadBufferSize();
				}
				throw new ConfigMinorAdjustmentException(e.getMessage());
			}
		}

		if (configHelper != null) {
			this.readBufferSize = configHelper.getNextReadBufferSize();
		} else {
			this.readBufferSize = this.configParameter.getReadBufferSize();
			if (readBufferSize <= 0) {
				// Fall back to four times the minimum buffer size
				this.readBufferSize = minimumReadBufferByteSize * 4;
				this.configParameter.setReadBufferSize(readBufferSize);
			}
		}

		Log.i(LOG_TAG, "Record Thread: Read Record Buffer  = ["
				+ this.readBufferSize + "]");
	}

	public void run() {
		// With no record mutex no thread can be signalled, so run() ends at once and even the
		// final notify is skipped.
		if (recordMutex == null) {
			Log.w(LOG_TAG, "Record Thread: record mutex is null");
			return;
		}

		// If setup was skipped or failed, recording is bypassed, but the final notifyAll below
		// still releases the waiting threads.
		if (audioRecord != null && inputFrequency > 0) {
			// Start recording
			Log.v(LOG_TAG, "RecordThread starts to record");
			audioRecord.startRecording();

			// Notify the main thread that recording has started
			synchronized (recordMutex) {
				Log.v(LOG_TAG, "RecordThread is ready. Notifying the main thread...");
				// notify wakes a single waiter on recordMutex only after startRecording has
				// returned.
				recordMutex.notify();
			}

			synchronized (playMutex) {
				try {
					Log.v(LOG_TAG, "RecordThread waits for the PlayThread...");
					// Reading begins only after another thread notifies playMutex. An interrupt
					// also ends the wait, and reading then proceeds anyway.
					playMutex.wait();
				} catch (InterruptedException ie) {
					Log.v(LOG_TAG, "RecordThread is interrupted");
				}
			}

			Log.d(LOG_TAG, "RecordThread starts to read");
			int totalByteRead = 0;
			int dataReadSize = 0;
			// One buffer of readBufferSize bytes is reused for every read. Each chunk is copied
			// out so that the parser gets its own array.
			byte[] audioRecordBuffer = new byte[this.readBufferSize];
			try {
				// When audio playback has stopped, the read loop stops as well.
				while (AudioControl.isStillPlayingAudio()
						&& audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
					dataReadSize = audioRecord.read(audioRecordBuffer, 0,
							this.readBufferSize);

					totalByteRead += dataReadSize;
					Log.v(LOG_TAG, "Read " + dataReadSize + "/"
							+ readBufferSize + "(" + totalByteRead + ") bytes");

					// The cap of 262144 bytes is 131072 samples, about 2.7 s at 48000 Hz. Reaching
					// it wakes every thread waiting on playMutex and ends the loop.
					if (totalByteRead > 262144) {
						synchronized (playMutex) {
							playMutex.notifyAll();
						}
						break;
					}

					// read returns 0 or a negative error code when no data arrives. That value is
					// still added to totalByteRead, but nothing is passed to the parser.
					if (dataReadSize > 0) {
						byte[] byteRead = new byte[dataReadSize];
						System.arraycopy(audioRecordBuffer, 0, byteRead, 0,
								dataReadSize);

						waveformParser.addByteArray(byteRead, inputFrequency,
								this.audioRecordBufferSize, this.readBufferSize);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				Log.w(LOG_TAG, e.toString());
			}

			// stop is called only on an initialized recorder. release always runs, and the field
			// is cleared so that a second run() skips recording.
			if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED)
				audioRecord.stop();
			audioRecord.release();
			audioRecord = null;
		}

		// Let other threads know the record thread has finished
		synchronized (recordMutex) {
			// notifyAll on recordMutex tells every waiter that this thread has finished, on every
			// path except the early exit for a null mutex.
			recordMutex.notifyAll();
		}

		Log.d(LOG_TAG, "******RecordThread completed!");
	}
}
