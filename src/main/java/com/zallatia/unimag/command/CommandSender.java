/*
 * Plays a command string once as an 8-bit stereo tone and coordinates with peers through an
 * optional shared mutex. initialze builds the wave bytes and a streaming AudioTrack and must run
 * before run(). playStaticAudio writes the bytes, notifies the mutex, plays, and then waits on the
 * mutex for a peer's notify, or sleeps 3 s when there is no mutex. Finally it releases the track
 * and clears the still-playing flag.
 */
package com.zallatia.unimag.command;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.zallatia.unimag.autoconfig.ConfigRetryException;
import com.zallatia.unimag.autoconfig.InvalidParameterException;
import com.zallatia.unimag.util.AudioControl;
import com.zallatia.unimag.util.CommUtil;
import com.zallatia.unimag.util.Log;

public class CommandSender extends CommandWorker {

    static final String LOG_TAG = "Command";
    /**
     * Notified when playback is ready and when the track fails; null means a fixed 3-second play.
     */
    private Object mutex = null;
	
	private String command = null;
	private int outputFrequency = 0;
	private int outputWaveDirection = 0;
	/**
	 * Milliseconds slept after playback before the bytes are dropped.
	 */
	private int sleepTime = 0;
	
	byte[] commandByteArray = null;
	/**
	 * Package-visible and false by default, so the loop-point step in initialze is skipped unless
	 * it is set first.
	 */
	boolean playInfiniteLoop = false;
	
	AudioTrack audioTrack = null;
	
	public CommandSender(String command,
						 int outputFrequency,
						 int outputWaveDirection,
						 int sleepTime,
						 Object mutex) {
		
		this.command = command;
		this.outputFrequency = outputFrequency;
		this.outputWaveDirection = outputWaveDirection;
		this.sleepTime = sleepTime;
		this.mutex = mutex;
	}
		
	public void executeCommand() {
	    try {
	        playStaticAudio();
	        Thread.sleep(sleepTime);

	    }catch (ConfigRetryException cre) {
	    	Log.d(LOG_TAG, "Invalid parameter. Try another one");
	    } catch (InterruptedException e) {

	    }
	
      // Dropping the bytes lets a later initialze build a new wave and track.
      commandByteArray = null;
	}

	@Override
	public void run() {
		executeCommand();
	}

	public void initialze() throws Exception {
		// only do this once
		if (command == null || command.length() <=0) {
			return;
		}
		
		if (commandByteArray == null) {
			commandByteArray = CommUtil.createCommandWaveData(command,
								   		   					  outputFrequency,
								   		   					  outputWaveDirection);
			
		    // The buffer is sized to the whole wave, so the single write in playStaticAudio holds
		    // the full command.
		    audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 
		    								outputFrequency, 
		    								AudioFormat.CHANNEL_OUT_STEREO,
		    								AudioFormat.ENCODING_PCM_8BIT, 
		    								commandByteArray.length,
		    								AudioTrack.MODE_STREAM);
		    
	        int audioTrackState = audioTrack.getState();
	        if (audioTrackState == AudioTrack.STATE_UNINITIALIZED) {
	        	Log.w(LOG_TAG, "PlayThread was not initialized properly. State = [" + audioTrackState + "]");
	
	            if (mutex != null) {
	                synchronized (mutex) {
	                	Log.d(LOG_TAG, "Invalid AudioTrack state. Notify others");
	                    mutex.notifyAll();
	                }
	            }
	            // As the receiver does: the track is let go and the setup fails, so no thread
	            // plays it.
	            audioTrack.release();
	            audioTrack = null;
	            throw new InvalidParameterException("Audio Track was not created properly");
	        }
	
	        if (playInfiniteLoop) {
		        // Loop points count frames, and an 8-bit stereo frame is 2 bytes: a 1000-byte wave
		        // is 500 frames and ends at 499. A count of -1 repeats without end.
		        int setLoopResult = audioTrack.setLoopPoints(0, (commandByteArray.length/2) - 1, -1);
		        if (setLoopResult != AudioTrack.SUCCESS) {
		                audioTrack.release();
		                audioTrack = null;
		                throw new Exception("Unable to set the loop point at " + (commandByteArray.length/2) + ". Error Code = " + setLoopResult );
		        }
	        }
	        
	        audioTrack.setStereoVolume(AudioTrack.getMaxVolume(), AudioTrack.getMaxVolume());
	        
		}
	}

    protected void playStaticAudio() throws ConfigRetryException {
        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

        audioTrack.write(commandByteArray, 0, commandByteArray.length);
        

        if (mutex != null) {
            synchronized (mutex) {
                Log.d(LOG_TAG, "PlayThread is ready. Notify others");
                mutex.notifyAll();
            }
        }

        AudioControl.setStillPlayingAudio(true);
        Log.d(LOG_TAG, "PlayThread starts playing audio");
        audioTrack.play();
                
        if (mutex != null) {
	        synchronized (mutex) {
	            try {
	                // No timeout: the tone plays until another thread notifies the mutex or this
	                // one is interrupted.
	                mutex.wait();
	            } catch (InterruptedException ie) {
	            }
	        }
        } else {
            try {
                Thread.sleep(3000);
            } catch (InterruptedException ie) {
            }

        }
                
        audioTrack.stop();
        audioTrack.flush();
        audioTrack.release();
        audioTrack = null;
        
        Log.d(LOG_TAG, "PlayThread completed!");

        // Clearing the flag ends loops elsewhere that poll it, such as ResponseReceiver's read
        // loop.
        AudioControl.setStillPlayingAudio(false);
    }

}
