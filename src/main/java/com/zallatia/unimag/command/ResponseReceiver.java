/*
 * Records 16-bit mono microphone audio and feeds it chunk by chunk to a CommandWaveformParser.
 * initialize must run first: it sizes the buffer from ConfigParameter and creates the AudioRecord,
 * releasing it and rethrowing on any failure. run can pair with other threads through two mutexes.
 * It notifies responseMutex that it is ready and waits on commandMutex before recording. It then
 * reads while okToRun and the still-playing flag hold, and stops after more than 256 KiB. At the
 * end it releases the recorder and notifies responseMutex again.
 */
package com.zallatia.unimag.command;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.zallatia.unimag.autoconfig.ConfigParameter;
import com.zallatia.unimag.autoconfig.InvalidParameterException;
import com.zallatia.unimag.parser.CommandWaveformParser;
import com.zallatia.unimag.util.AudioControl;
import com.zallatia.unimag.util.Log;

public class ResponseReceiver extends CommandWorker {
    public static final int RECORD_CHANNEL = AudioFormat.CHANNEL_CONFIGURATION_MONO;
    public static final int PCM_ENCODING = AudioFormat.ENCODING_PCM_16BIT;
    public static final String LOG_TAG = "Command";

    private CommandWaveformParser waveformParser;
    private int inputFrequency;
    private int audioRecordBufferSize;
    private AudioRecord audioRecord;
    private ConfigParameter configParameter;
    /**
     * Notified when the receiver is ready and again when it finishes.
     */
    private Object responseMutex;
    /**
     * Waited on before recording starts, and notified when the byte cap is hit.
     */
    private Object commandMutex;
    
    public ResponseReceiver(ConfigParameter configParameter, CommandWaveformParser waveformParser, Object responseMutex, Object commandMutex) {
        this.configParameter = configParameter;
        this.waveformParser = waveformParser;
        this.responseMutex = responseMutex;
        this.commandMutex = commandMutex;
    }

    /**
     * Without mutexes: recording starts at once and runs until stopReceiver() or until the
     * still-playing flag is cleared.
     */
    public ResponseReceiver(ConfigParameter configParameter, CommandWaveformParser waveformParser) {
        this(configParameter, waveformParser, null, null);
    }
    
    public void initialize() throws Exception {
        inputFrequency = configParameter.getInputFrequency();
        // Four times the configured size: a configured 4096 gives a 16384-byte record buffer.
        audioRecordBufferSize = configParameter.getAudioRecordBufferSize() * 4;

        try {
            int minBufferSize = AudioRecord.getMinBufferSize(inputFrequency,
                    RECORD_CHANNEL, PCM_ENCODING);
            
            // getMinBufferSize returns a negative error code when the device rejects this rate or
            // format.
            if (minBufferSize <= 0) {
                throw new InvalidParameterException(
                        "Audio device has an invalid minimum buffer size : " + minBufferSize);
            }
            
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, 
                    inputFrequency, RECORD_CHANNEL, PCM_ENCODING, audioRecordBufferSize);
            
            if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                audioRecord.release();
                audioRecord = null;
                throw new InvalidParameterException("Audio Record was not created properly");
            }
        } catch (IllegalArgumentException iae) {
        	Log.i(LOG_TAG, "Record Thread: " + iae.getMessage());    
        	
            if (audioRecord != null) {
                audioRecord.release();
                audioRecord = null;
            }
            throw iae;
        } catch (Exception e) {
        	Log.i(LOG_TAG, "Record Thread: " + e.getMessage());
            if (audioRecord != null) {
                audioRecord.release();
                audioRecord = null;
            }
            throw e;
        }
    }

    @Override
    public void run() {
        // Without a successful initialize, run returns before notifying either mutex.
        if (audioRecord == null) {
            return;
        }

        if (responseMutex != null) {
            synchronized (responseMutex) {
                Log.v(LOG_TAG, "ResponseReceiver is ready. Notifying the CommandExcutor...");
                responseMutex.notifyAll();
            }
        }
        
        if (commandMutex != null) {
        	synchronized (commandMutex) {
                try {
                	Log.v(LOG_TAG, "ResponseReceiver waits for the CommandSender...");
                	// Recording waits, with no timeout, until another thread notifies
                	// commandMutex; an interrupt also lets it go on.
                	commandMutex.wait();
                } catch (InterruptedException ie) {
                	Log.v(LOG_TAG,"ResponseReceiver is interrupted");
                }
        	}
        }
        
        Log.v(LOG_TAG, "ResponseReceiver starts to record");
        audioRecord.startRecording();

        // Read once per run; every read asks for this many bytes.
        int readBufferSize = configParameter.getReadBufferSize();
        Log.d(LOG_TAG, "ResponseReceiver starts to read");
        
        byte[] audioRecordBuffer = null;
        int totalByteRead = 0;
        int dataReadSize = 0;
        
        try {
            while (okToRun && AudioControl.isStillPlayingAudio()) {
                // A new buffer is made on each pass because a full buffer goes to the parser
                // without being copied.
                audioRecordBuffer = new byte[readBufferSize];
                dataReadSize = audioRecord.read(audioRecordBuffer, 0, readBufferSize);
                
                totalByteRead += dataReadSize;
                Log.v(LOG_TAG, "Read " + dataReadSize  + "/" + readBufferSize + "(" + totalByteRead + ") bytes");
                
                // The cap is 262,144 bytes; at an input rate of 44,100 Hz, 16-bit mono fills it in
                // about 3 s. The chunk that crosses the cap is not parsed.
                if (totalByteRead > 256 * 1024) {
                		// Wakes anything waiting on commandMutex, such as a CommandSender holding
                		// its tone.
                		if (commandMutex != null) {
                			synchronized (commandMutex) {
                				commandMutex.notifyAll();
                			}
                    	}                		
                		break;
                }
                
                // Zero or negative results from read are not passed to the parser.
                if (dataReadSize > 0) {
                    if (dataReadSize == readBufferSize) {
                        waveformParser.addByteArray(audioRecordBuffer, inputFrequency,
                                audioRecordBufferSize, readBufferSize);
                    } else {
                        // A short read is copied to an exact-length array, so the parser gets only
                        // the bytes read and not the zero-filled rest.
                        byte[] byteRead = new byte[dataReadSize];
                        System.arraycopy(audioRecordBuffer, 0, byteRead, 0, dataReadSize);
                        waveformParser.addByteArray(byteRead, inputFrequency, 
                                                    audioRecordBufferSize, readBufferSize);
                        audioRecordBuffer = null;
                    }
                }
            }
        } catch (Exception e) {
        	e.printStackTrace();
        	Log.w(LOG_TAG, e.toString());
        }

        if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
            audioRecord.stop();
        }

        audioRecord.release(); 
        audioRecord = null;

        // Without mutexes no executor waits to be woken: a recording that ran out clears the flag,
        // which ends the parser's wait (and the sender's loop) also when no reply came. One stopped
        // by the executor leaves it alone, as the next command may have set it already.
        if (responseMutex == null && okToRun) {
            AudioControl.setStillPlayingAudio(false);
        }

        if (responseMutex != null) {
            synchronized (responseMutex) {
            	responseMutex.notifyAll();
            }
        }
        Log.d(LOG_TAG, "ResponseReceiver completed!");
    }

}
