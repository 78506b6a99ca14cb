package com.zallatia.unimag.autoconfig;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.zallatia.unimag.util.AudioControl;
import com.zallatia.unimag.util.Log;

/**
 * Records microphone audio and hands it to the WaveformParser. It notifies recordMutex once
 * recording starts and waits on playMutex. It then reads until playback ends or the byte cap is
 * hit, and notifies recordMutex again when done.
 */
public class RecordThread implements Runnable {

	public static final int RECORD_CHANNEL = AudioFormat.CHANNEL_CONFIGURATION_MONO;
	public static final int PCM_ENCODING = AudioFormat.ENCODING_PCM_16BIT;
	public static final String LOG_TAG = "AutoConfig";

	private Object recordMutex = null;
	private Object playMutex = null;
	private ConfigHelper configHelper;

	private AudioRecord audioRecord = null;

	private int audioRecordBufferSize;
	private int readBufferSize;
	private int inputFrequency;

	private WaveformParser waveformParser;
	
	RecordThread(WaveformParser waveformParser, Object accessoryRecordMutex, Object accessoryPlayMutex, ConfigHelper configHelper) {

		this.waveformParser = waveformParser;
		this.recordMutex = accessoryRecordMutex;
		this.playMutex = accessoryPlayMutex;
		this.configHelper = configHelper;
	}

	/**
	 * With a candidate of 0 no recorder is created; only the read buffer size is taken from
	 * configHelper.
	 */
	public void initializeAudioRecord(int candidiateFrequency) throws ConfigMinorAdjustmentException{

		if (candidiateFrequency != 0) {

			try {
				int minBufferSize = AudioRecord.getMinBufferSize(
						candidiateFrequency, RECORD_CHANNEL, PCM_ENCODING);
					
				// getMinBufferSize reports errors as negative values. The helper is still asked
				// for a buffer size before throwing.
				if (minBufferSize <= 0){
					int tmpAudioRecordBufferSize = 4096;
					configHelper.getNextAudioBufferSize(tmpAudioRecordBufferSize);
					throw new ConfigMinorAdjustmentException("Audio device has an invalid minimum buffer size : " + minBufferSize);
				}
				
				audioRecordBufferSize = configHelper.getNextAudioBufferSize(minBufferSize);
				
				Log.i(LOG_TAG, "Trying with Input Frequency = [" + candidiateFrequency + "]");
				Log.i(LOG_TAG, "Trying with Minimun Buffer  = [" + minBufferSize + "]");
				Log.d(LOG_TAG, "Trying with Buffer  = [" + audioRecordBufferSize + "]");

				audioRecord =
						new AudioRecord(MediaRecorder.AudioSource.MIC,
										candidiateFrequency, RECORD_CHANNEL, PCM_ENCODING,
										audioRecordBufferSize);

				// A recorder that failed to initialize still holds native resources, so it is
				// released before throwing.
				if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
					audioRecord.release();
					audioRecord = null;
					throw new ConfigMinorAdjustmentException("Audio Record was not created properly");
				} 

				inputFrequency = candidiateFrequency;

				Log.d(LOG_TAG, "Record Thread: Input Frequency = [" + inputFrequency + "]");
				Log.d(LOG_TAG, "Record Thread: Minimum Buffer  = [" + minBufferSize + "]");
				Log.i(LOG_TAG, "Record Thread: Audio Record Buffer  = [" + audioRecordBufferSize + "]");

			} catch (IllegalArgumentException iae) {
				// The AudioRecord constructor throws IllegalArgumentException for unsupported
				// parameters.
				Log.i(LOG_TAG, "Record Thread: " + iae.getMessage());
				if (audioRecord != null) {
					audioRecord.release();
					audioRecord = null;
				}

				configHelper.getNextReadBufferSize();
				throw new ConfigMinorAdjustmentException(iae.getMessage());
			} catch (Exception e) {
				// Also catches the ConfigMinorAdjustmentException thrown above in this try. Every
				// failure releases the recorder, asks the helper for the next read buffer size and
				// rethrows with the same message.
				Log.i(LOG_TAG, "Record Thread: " + e.getMessage());
				if (audioRecord != null) {
					audioRecord.release();
					audioRecord = null;
				}

				configHelper.getNextReadBufferSize();
				throw new ConfigMinorAdjustmentException(e.getMessage());
			}
		}
		
		readBufferSize = configHelper.getNextReadBufferSize();
		Log.i(LOG_TAG, "Record Thread: Read Record Buffer  = [" + readBufferSize + "]");
	}
			
	@Override
	public void run() {

		if (recordMutex == null) {
			Log.w(LOG_TAG, "Record Thread: record mutex is null");
			return;
		}

		// Still notifies, so a thread waiting on recordMutex is not left blocked.
		if (audioRecord == null || inputFrequency <= 0) {
			synchronized (recordMutex) {
				recordMutex.notifyAll();
			}

			Log.d(LOG_TAG, "RecordThread completed!");
			return;
		}
		
		Log.v(LOG_TAG, "RecordThread starts to record");
		
		// Capture starts before the main thread is notified, so readiness is reported only once
		// recording runs.
		audioRecord.startRecording();

		// notify the main thread
		synchronized (recordMutex) {
			Log.v(LOG_TAG, "RecordThread is ready. Notifying the main thread...");
			recordMutex.notify();
		}

		synchronized (playMutex) {
			// WAIT
			try {
				Log.v(LOG_TAG, "RecordThread waits for the PlayThread...");
				// An interrupt is only logged; reading proceeds anyway.
				playMutex.wait();
			} catch (InterruptedException ie) {
				Log.v(LOG_TAG, "RecordThread is interrupted");
			}
		}

		Log.d(LOG_TAG, "RecordThread starts to read");
		
		byte[] audioRecordBuffer = new byte[readBufferSize];
		int totalByteRead = 0;
		int dataReadSize = 0;

		try {
			boolean parserStarted = false;
			while (AudioControl.isStillPlayingAudio()) {
				dataReadSize = audioRecord.read(audioRecordBuffer, 0,
						readBufferSize);

				totalByteRead += dataReadSize;
				Log.v(LOG_TAG, "Read " + dataReadSize + "/" + readBufferSize + "("+ totalByteRead + ") bytes");

				// Stops after 2^18 bytes and wakes the threads waiting on playMutex.
				if(totalByteRead > 262144){	// 2^18 bytes
					synchronized (playMutex) {
						playMutex.notifyAll();
						break;
					}
				}
				
				if (dataReadSize > 0) {
					// audioRecordBuffer is reused by the next read, so each queued chunk gets its
					// own copy.
					byte[] byteRead = new byte[dataReadSize];
					System.arraycopy(audioRecordBuffer, 0, byteRead, 0, dataReadSize);
					waveformParser.addByteArray(byteRead, inputFrequency, audioRecordBufferSize, readBufferSize);
					
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.w(LOG_TAG, e.toString());
		}

		// stop() applies only to an initialized recorder; release() runs either way.
		if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
			audioRecord.stop();
		}
		audioRecord.release();
		audioRecord = null;

		// Signals completion to threads waiting on recordMutex.
		synchronized (recordMutex) {
			recordMutex.notifyAll();
		}

		Log.d(LOG_TAG, "RecordThread completed!");
	}
}
