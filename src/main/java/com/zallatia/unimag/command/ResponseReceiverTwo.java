/*
 * Records mono 16-bit PCM from the microphone and passes each chunk it reads to a
 * CommandWaveformParserTwo for decoding. initialize() must run before run(): it creates the
 * AudioRecord, with one retry, and the pool of read buffers. The read loop ends when okToRun is
 * cleared, when the shared AudioControl playing flag is cleared (the parser clears it after a
 * successful decode), or after the read limit. run() then releases the recorder and sets it to
 * null.
 */
package com.zallatia.unimag.command;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.zallatia.unimag.autoconfig.ConfigParameter;
import com.zallatia.unimag.autoconfig.InvalidParameterException;
import com.zallatia.unimag.parser.CommandWaveformParserTwo;
import com.zallatia.unimag.util.AudioControl;
import com.zallatia.unimag.util.ByteArrayPool;
import com.zallatia.unimag.util.Log;

public class ResponseReceiverTwo extends CommandWorker
{
	public static final int RECORD_CHANNEL = AudioFormat.CHANNEL_CONFIGURATION_MONO;
	public static final int PCM_ENCODING = AudioFormat.ENCODING_PCM_16BIT;
	public static final String LOG_TAG = "Command";
	
	private ConfigParameter configParameter;
	private CommandWaveformParserTwo waveformParser;
	private AudioRecord audioRecord;
	private int inputFrequency;
	private int audioRecordBufferSize;
	/**
	 * Read cap for run(). Once counter passes 80, the playing flag is cleared so the current read
	 * is the last, giving at most 81 reads. The pool gets half this many buffers.
	 */
	int NUMBER_OF_READ = 80;
	ByteArrayPool byteArrayPool;
	int readBufferSize;
	
	public ResponseReceiverTwo(ConfigParameter configParameter, CommandWaveformParserTwo waveformParser)
	{
		this.configParameter = configParameter;
		this.waveformParser = waveformParser;
	}
	
	public void initialize() throws Exception
	{
		inputFrequency = configParameter.getInputFrequency();
		
		// Four times the configured size is used for the recorder and is also forwarded to the
		// parser with every chunk.
		audioRecordBufferSize = 4 * configParameter.getAudioRecordBufferSize();
		
		try
		{
			int minBuffer = AudioRecord.getMinBufferSize(inputFrequency, RECORD_CHANNEL, PCM_ENCODING);
			
			// getMinBufferSize returns a negative error code when the rate and format are
			// unsupported. Its value is only checked here, never used for sizing.
			if (minBuffer <= 0)
				throw new InvalidParameterException("Audio device has an invalid minimum buffer size : " + minBuffer);
			
			// Try twice to create an initialized audio record
			int tries = 2;
			for (int i = 0; i < tries; i++)
			{
				audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, inputFrequency, RECORD_CHANNEL, PCM_ENCODING, audioRecordBufferSize);
				if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED)
					break;
				else
				{
					audioRecord.release();
					audioRecord = null;
					// Throw only after the second recorder has also failed to initialize.
					if (i >= tries - 1)
						throw new InvalidParameterException("Audio Record was not created properly");
				}
			}
		} catch (IllegalArgumentException e)
		{
			Log.i(LOG_TAG, "Record Thread: " + e.getMessage());
			// Release any half-built recorder before rethrowing, so a failed initialize leaves
			// audioRecord null and run() returns at once.
			if (audioRecord != null)
			{
				audioRecord.release();
				audioRecord = null;
			}
			throw e;
		} catch (Exception e)
		{
			Log.i(LOG_TAG, "Record Thread: " + e.getMessage());
			if (audioRecord != null)
			{
				audioRecord.release();
				audioRecord = null;
			}
			throw e;
		}
		
		readBufferSize = configParameter.getReadBufferSize();
		byteArrayPool = new ByteArrayPool(NUMBER_OF_READ/2, readBufferSize);
	}
	
	@Override
	public void run()
	{
		if (audioRecord == null)
			return;

		int counter = 0;
		// Setting the flag before reading matters because the parser's wait loop treats a cleared
		// flag as the end of input.
		AudioControl.setStillPlayingAudio(true);
		
		Log.v(LOG_TAG, "ResponseReceiver starts to record");
		audioRecord.startRecording();

		Log.d(LOG_TAG, "ResponseReceiver starts to read");
		byte[] buffer = null;
		int totalLength = 0;

		int byteLength = 0;
		
		
		try
		{
			while (okToRun && AudioControl.isStillPlayingAudio())
			{
				counter++;
				// After the read limit, let this be the last read
				if (counter > NUMBER_OF_READ)
				{
					AudioControl.setStillPlayingAudio(false);
				}
					
				buffer = byteArrayPool.get();
				// read returns the byte count or a negative error code. A negative count is still
				// added to totalLength but is never queued.
				byteLength = audioRecord.read(buffer, 0, readBufferSize);
				totalLength += byteLength;
				
				Log.v(LOG_TAG, "Read " + byteLength + "/" + readBufferSize + "(" + totalLength + ") bytes");
				
				if (byteLength > 0)
				{
					// add to the queue directly
					if (byteLength == readBufferSize)
					{
						waveformParser.addByteArray(buffer, inputFrequency, audioRecordBufferSize, readBufferSize);
					}
					else
					{
						// A short read is copied into an array of exact length, so the parser sees
						// no bytes beyond the valid data.
						byte[] tmpArray = new byte[byteLength];
						// Copy buffer to the new array
						System.arraycopy(buffer, 0, tmpArray, 0, byteLength);
						
						waveformParser.addByteArray(tmpArray, inputFrequency, audioRecordBufferSize, readBufferSize);
						
					}
				}
								
			}
		} catch (Exception ex)
		{
			// Any exception ends the loop, and the recorder is still stopped and released below.
			ex.printStackTrace();
			Log.w(LOG_TAG, "READING EXCEPTION: " + ex.toString());
		}
		
		// Release audio record and the internal buffer
		if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED)
			audioRecord.stop();
		
		audioRecord.release();
		audioRecord = null;
		Log.d(LOG_TAG, "ResponseReceiver completed!");
	}
	
}
