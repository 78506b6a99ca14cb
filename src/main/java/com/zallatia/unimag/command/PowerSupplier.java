/*
 * Keeps one process-wide power tone looping on a background thread. getInstanace creates the
 * single PowerSupplier on the first call and builds its frame with CommUtil. start launches a
 * PowerThread that loops the frame on a static AudioTrack and waits until stop interrupts it, then
 * releases the track. start and stop are synchronized, and powerWorker holds at most one thread.
 */
package com.zallatia.unimag.command;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.zallatia.unimag.util.AudioControl;
import com.zallatia.unimag.util.CommUtil;
import com.zallatia.unimag.util.Log;

public class PowerSupplier {
    public static final String LOG_TAG = "PowerSupplier";

    private static PowerSupplier powerSupplier; 
    private byte[] powerFrame;
    private Thread powerWorker;
    private int outputFrequency;
    private int waveFrequency; 
    
    private PowerSupplier(int outputFrequency, int waveFrequency) {
    	this.outputFrequency = outputFrequency;
    	this.waveFrequency = waveFrequency;
    	this.powerFrame = CommUtil.createPowerUpFrame(outputFrequency, waveFrequency);
    }
    
    /**
     * Arguments matter only on the first call; later calls return that instance unchanged.
     */
    public static synchronized PowerSupplier getInstanace(int outputFrequency, int waveFrequency) {
    	if (powerSupplier == null) {
    		powerSupplier = new PowerSupplier(outputFrequency, waveFrequency);
    	}
    	    	
    	return powerSupplier;
    }

    public synchronized void start() {
    	// Calling start while a worker exists does nothing.
    	if (powerWorker == null) {
    		powerWorker = new Thread(new PowerThread());
    		powerWorker.setName("Power Worker");
    		powerWorker.start();
    	}
    }

    public synchronized void stop() {
    	if (powerWorker != null) {
    		// An interrupt sent before the worker reaches wait() stays pending and makes wait()
    		// throw at once, so the tone still stops. Clearing the field lets start make a new
    		// thread.
    		powerWorker.interrupt();
    		powerWorker = null;
    	}
    }
    
    class PowerThread implements Runnable {
    	
        @Override
        public void run() {
            AudioControl.setStillPlayingAudio(false);

        	AudioTrack audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 
	    							 outputFrequency, 
	                                 AudioFormat.CHANNEL_OUT_STEREO,
	                                 AudioFormat.ENCODING_PCM_8BIT, 
	                                 powerFrame.length,
	                                 AudioTrack.MODE_STATIC);

            int audioTrackState = audioTrack.getState();
            if (audioTrackState == AudioTrack.STATE_UNINITIALIZED) {
            	Log.w(LOG_TAG, "PowerThread was not initialized properly. State = [" + audioTrackState + "]");
                audioTrack.release();
                // Setup failures end the thread early; a later stop() just interrupts a finished
                // thread.
                return;
            }

	        // The loop end is in frames: a 4000-byte frame is 2000 stereo 8-bit frames and ends at
	        // 1999.
	        int setLoopResult = audioTrack.setLoopPoints(0, (powerFrame.length/2) - 1, -1);
	        if (setLoopResult != AudioTrack.SUCCESS) {
	        	Log.w(LOG_TAG, "PowerThread was Unable to set loop points");
	            audioTrack.release();
	            return;
	        }
	        
	        audioTrack.flush();
	        audioTrack.setStereoVolume(AudioTrack.getMaxVolume(), AudioTrack.getMaxVolume());
	        audioTrack.write(powerFrame, 0, powerFrame.length);
	        
	        audioTrack.play();
	        
        	Log.d(LOG_TAG, "PowerThread starts providing power");
        	
	        try {
	        	synchronized(this) {
	        		// The interrupt from stop() is what ends this wait.
	        		this.wait();
	        	}
	        } catch (InterruptedException ie) {
	        	Log.d(LOG_TAG, "PowerThread stops providing power");
	        }
	        
	        audioTrack.stop();
	        audioTrack.flush();
	        audioTrack.release();
	        audioTrack = null;
	        
	        Log.d(LOG_TAG, "PowerThread completed!");    	
    	}
    }

}
