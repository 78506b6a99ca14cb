/*
 * Plays a Command's send form as a looping 8-bit stereo tone until told to stop. initialze only
 * turns createSendCommand() into wave bytes. The static AudioTrack is built on the worker thread
 * in playStaticAudio and loops the whole frame. It plays while okToRun holds and the still-playing
 * flag is set, which is polled every 100 ms. Clearing that flag, as CommandExecutorTwo.stop does,
 * ends it.
 */
package com.zallatia.unimag.command;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.zallatia.unimag.autoconfig.ConfigRetryException;
import com.zallatia.unimag.util.AudioControl;
import com.zallatia.unimag.util.CommUtil;
import com.zallatia.unimag.util.Log;

public class CommandSenderTwo extends CommandWorker {

    static final String LOG_TAG = "Command";
	
	private Command command = null;
	private int outputFrequency = 0;
	private int outputWaveDirection = 0;
	/**
	 * The constructor never sets it, so the sleep after playback is 0 ms.
	 */
	private int sleepTime = 0;
	
	byte[] commandByteArray = null;
	/**
	 * True here, unlike in CommandSender, so the frame repeats until stopped.
	 */
	boolean playInfiniteLoop = true;
	
	AudioTrack audioTrack = null;
	
	public CommandSenderTwo(Command command,
						 int outputFrequency,
						 int outputWaveDirection) {
		
		this.command = command;
		this.outputFrequency = outputFrequency;
		this.outputWaveDirection = outputWaveDirection;
	}
		
	public void executeCommand() {
	    try {
	        playStaticAudio();
	        Thread.sleep(sleepTime);

	    }catch (ConfigRetryException cre) {
	    	Log.d(LOG_TAG, "Invalid parameter. Try another one");
	    } catch (InterruptedException e) {

	    }
	
      commandByteArray = null;
	}

	@Override
	public void run() {
		executeCommand();
	}

	public void initialze() throws Exception {
		// only do this once
		if (command == null) {
			return;
		}
		
		if (commandByteArray == null) {
			commandByteArray = CommUtil.createCommandWaveData(command.createSendCommand() ,
								   		   					  outputFrequency,
								   		   					  outputWaveDirection);
			
		}
	}

    protected void playStaticAudio() throws ConfigRetryException {
    	Log.w(LOG_TAG, "CommandSender executing command [" + command.getBaseCommand() + "]");
    	
	    audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 
					outputFrequency, 
					AudioFormat.CHANNEL_OUT_STEREO,
					AudioFormat.ENCODING_PCM_8BIT, 
					commandByteArray.length,
					AudioTrack.MODE_STATIC);

        int audioTrackState = audioTrack.getState();
        if (audioTrackState == AudioTrack.STATE_UNINITIALIZED) {
        	Log.w(LOG_TAG, "CommandSender was not initialized properly. State = [" + audioTrackState + "]");
            audioTrack.release();
            audioTrack = null;
            // An unusable track ends the run quietly: nothing is thrown and the flag is left as it
            // was.
            return;
        }

        if (playInfiniteLoop) {
	        // Frames, not bytes: an 8-bit stereo frame is 2 bytes, so a 2400-byte wave loops
	        // frames 0 to 1199.
	        int setLoopResult = audioTrack.setLoopPoints(0, (commandByteArray.length/2) - 1, -1);
	        if (setLoopResult != AudioTrack.SUCCESS) {
	                audioTrack.release();
	                audioTrack = null;
	                // executeCommand catches this and only logs it.
	                throw new ConfigRetryException("Unable to set the loop point at " + (commandByteArray.length/2) + ". Error Code = " + setLoopResult );
	        }
        }

        audioTrack.flush();
        audioTrack.setStereoVolume(AudioTrack.getMaxVolume(), AudioTrack.getMaxVolume());
        // In static mode the data must be written before play().
        audioTrack.write(commandByteArray, 0, commandByteArray.length);

        AudioControl.setStillPlayingAudio(true);
        Log.d(LOG_TAG, "CommandSender starts playing audio");
        audioTrack.play();
        
        // An interrupt is swallowed here, so only the flag or okToRun ends the loop, seen within
        // about 100 ms.
        while(this.okToRun && AudioControl.isStillPlayingAudio()) {
            try {
            	Thread.sleep(100);
            } catch (InterruptedException ie) {
            }
        }
        
        audioTrack.stop();
        audioTrack.flush();
        audioTrack.release();
        audioTrack = null;
        
        Log.d(LOG_TAG, "CommandSender completed!");
    }

}
