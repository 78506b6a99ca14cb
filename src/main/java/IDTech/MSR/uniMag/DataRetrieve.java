/*
 * Runs microphone capture on one RecordThread at a time. RetrieveData starts a thread with the
 * profile set earlier. The thread reads 16-bit mono samples and gives each read to the reader's
 * wave parser, or to the firmware tool's if the reader's is unset. The profile is fixed when the
 * thread is created, but the parsers are read afresh on every pass. cancelRetrieveData takes the
 * thread reference under the lock and clears its running flag; the thread then stops and releases
 * the recorder.
 */
package IDTech.MSR.uniMag;

import IDTech.MSR.XMLManager.StructConfigParameters;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

/**
 * Microphone capture: records mono 16-bit audio at the profile's input frequency on its own
 * thread and hands each read to the wave parser (the reader's, or the firmware tool's) until
 * cancelRetrieveData. As in the XML tags (RecBuffSize, ReadRecBuffSize) and ConfigParameter, the
 * profile's RecordBufferSize is the size of one read and RecordReadBufferSize the recorder's
 * buffer, both in bytes; 0 means derived from the device minimum.
 */
public class DataRetrieve {
	private static final String TAG = "DataRetrieve";

	private StructConfigParameters myCfgParams = null;
	private wavParser myWavParser = null;
	private IDTech.MSR.uniMag.UniMagTools.wavParser myToolsWavParser = null;
	private RecordThread myRecordThread = null;

	public DataRetrieve(Context ctx) {
	}

	public void setConfigParams(StructConfigParameters strCfgParams) {
		myCfgParams = strCfgParams;
	}

	public void setWaveParser(wavParser wp) {
		myWavParser = wp;
	}

	public void setWaveParser(IDTech.MSR.uniMag.UniMagTools.wavParser wp) {
		myToolsWavParser = wp;
	}

	/** Starts capturing; does nothing while a capture is already running. */
	public synchronized void RetrieveData() {
		// A thread that ended by itself (recorder not initialized, read error) fails this check,
		// so a new capture can start.
		if (myRecordThread != null && myRecordThread.isAlive() && myRecordThread.running)
			return;
		// Without a profile there is no rate to record at, so nothing starts.
		if (myCfgParams == null)
			return;
		myRecordThread = new RecordThread(myCfgParams);
		myRecordThread.start();
	}

	/**
	 * Stops the capture. Reads still in flight are dropped. Waits briefly for the recorder to be
	 * released, unless called from the capture thread itself (a parser callback).
	 */
	public void cancelRetrieveData() {
		RecordThread t;
		synchronized (this) {
			// The reference is swapped out under the same lock as RetrieveData, so a start racing
			// with this call creates a new thread instead of seeing the stopping one.
			t = myRecordThread;
			myRecordThread = null;
		}
		if (t == null)
			return;
		t.running = false;
		// A thread joining itself would only sit out the timeout, so a stop from a parser callback
		// skips the join.
		if (Thread.currentThread() != t) {
			try {
				// Bounded at 300 ms; a read blocked longer leaves the thread to finish and release
				// the recorder by itself.
				t.join(300);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	private class RecordThread extends Thread {
		volatile boolean running = true;
		private final StructConfigParameters cfg;

		RecordThread(StructConfigParameters cfg) {
			this.cfg = cfg;
			setName("RetrieveData");
		}

		public void run() {
			int rate = cfg.getFrequenceInput();
			int minBuffer = AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT);
			if (minBuffer <= 0)
				minBuffer = 4096;
			// If the device minimum is 3840 bytes and the profile leaves both sizes at 0, the
			// recorder buffer is 61440 bytes and each read is 7680 samples.
			int recordBytes = cfg.getRecordReadBufferSize() > 0 ? cfg.getRecordReadBufferSize() : minBuffer * 16;
			// The profile size is in bytes and is halved to 16-bit samples, e.g. 4096 bytes gives
			// 2048 samples.
			int readSamples = cfg.getRecordBufferSize() > 0 ? cfg.getRecordBufferSize() / 2 : minBuffer * 2;
			// A profile value of 1 picks the voice-recognition source; any other value picks the
			// plain microphone.
			int source = cfg.getUseVoiceRecognition() == 1 ? MediaRecorder.AudioSource.VOICE_RECOGNITION
					: MediaRecorder.AudioSource.MIC;
			AudioRecord record = null;
			try {
				record = new AudioRecord(source, rate, AudioFormat.CHANNEL_IN_MONO,
						AudioFormat.ENCODING_PCM_16BIT, recordBytes);
				if (record.getState() != AudioRecord.STATE_INITIALIZED) {
					Log.w(TAG, "AudioRecord not initialized at " + rate + " Hz, buffer " + recordBytes);
					return;
				}
				record.startRecording();
				short[] buffer = new short[readSamples];
				while (running) {
					int n = record.read(buffer, 0, readSamples);
					// A read that returns after a cancel is dropped, not parsed.
					if (!running)
						break;
					if (n > 0) {
						wavParser wp = myWavParser;
						IDTech.MSR.uniMag.UniMagTools.wavParser twp = myToolsWavParser;
						if (wp != null)
							wp.wavDataParser(buffer, n);
						else if (twp != null)
							twp.wavDataParser(buffer, n);
					} else if (n < 0) {
						Log.w(TAG, "AudioRecord.read returned " + n);
						break;
					}
				}
			} catch (Exception e) {
				Log.w(TAG, "capture failed: " + e);
			} finally {
				// Cleared here as well, so RetrieveData treats a thread that ended by itself as
				// not running.
				running = false;
				if (record != null) {
					try {
						// stop is only valid while recording. release always follows, so the
						// microphone is freed even after a failed start.
						if (record.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING)
							record.stop();
					} catch (IllegalStateException e) {
					}
					record.release();
				}
			}
		}
	}
}
