package com.zallatia.unimag.autoconfig;

import com.zallatia.unimag.util.CommUtil;
import com.zallatia.unimag.util.Log;

/**
 * The PowerUpThread sends out audio data to indicate the device power
 * up.
 */
public class PowerUpThread extends PlayThread {

    private byte[] realBuffer;
    int outputFrequency = 0;

    /**
     * playInfiniteLoop keeps the frame looping until another thread notifies the shared mutex.
     */
    PowerUpThread(Object mutex, int waveFrequency, ConfigHelper configHelper) {
        this.mutex = mutex;
        this.waveFrequency = waveFrequency;
        this.configHelper = configHelper;
        playInfiniteLoop = true;
    }

    /**
     * Builds the power up frame for the given output frequency.
     * 
     * @param outputFrequency
     *            the output sample rate
     */
    public void initializeAudioTrack(int outputFrequency) {
        this.outputFrequency = outputFrequency;
        realBuffer = CommUtil.createPowerUpFrame(outputFrequency,
                waveFrequency);
    }

    @Override
    public void run() {
        try {
            // Every failure is logged and swallowed. The thread just ends.
            playStaticAudio(outputFrequency, realBuffer);
        } catch (ConfigRetryException cfe) {
            Log.d(LOG_TAG, "Incorrect config problem: (" + outputFrequency
                    + "): " + cfe.getMessage());
        } catch (IllegalArgumentException e) {
            Log.d(LOG_TAG, "PlayAudio problem: (" + outputFrequency + "): "
                    + e.getMessage());
            // when the outputFrequency is not support by the
            // current device, the AudioTrack object will be failed to
            // create
            // instance.
        } catch (Exception e) {
            Log.d(LOG_TAG, "PlayAudio problem: " + e.getMessage());
        }
    }
}
