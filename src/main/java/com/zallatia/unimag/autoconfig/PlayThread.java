package com.zallatia.unimag.autoconfig;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.zallatia.unimag.util.AudioControl;
import com.zallatia.unimag.util.CommUtil;
import com.zallatia.unimag.util.Log;

/**
 * The PlayThread sends out audio data to indicate the device's power up.
 */
public abstract class PlayThread implements Runnable {

    /**
     * Subclasses set mutex, configHelper and playInfiniteLoop before calling playStaticAudio.
     */
    static final String LOG_TAG = "AutoConfig";

    Object mutex;

    ConfigHelper configHelper;

    int waveFrequency = CommUtil.PowerUpFrequency.PowerupWith2_4K;

    boolean playInfiniteLoop = true;

    public void playStaticAudio(int outputFrequency, byte[] realBuffer)
            throws ConfigRetryException {

        // In static mode the buffer size equals the data length, so the whole frame must be
        // written before play. An unsupported rate can make construction throw
        // IllegalArgumentException.
        AudioTrack mPlayer = new AudioTrack(AudioManager.STREAM_MUSIC,
                outputFrequency, AudioFormat.CHANNEL_OUT_STEREO,
                AudioFormat.ENCODING_PCM_8BIT, realBuffer.length,
                AudioTrack.MODE_STATIC);

        int playerState = mPlayer.getState();
        // Waiters are woken even on failure, so they do not block waiting for a ready signal.
        if (playerState == AudioTrack.STATE_UNINITIALIZED) {
            Log.w(LOG_TAG, "PlayThread was not initialized properly. State = ["
                    + playerState + "]");
            if (mutex != null) {
                synchronized (mutex) {
                    Log.d(LOG_TAG,
                            "Invalid AudioTrack state. Notify others");
                    mutex.notifyAll();
                }
            }
            mPlayer.release();
            return;
        }

        if (playInfiniteLoop) {
            // Loop points count frames, and 8-bit stereo uses 2 bytes per frame. For example, 4800
            // bytes loop frames 0 to 2399, and a count of -1 loops until stop.
            int result = mPlayer.setLoopPoints(0, realBuffer.length / 2 - 1,
                    -1);
            if (result != AudioTrack.SUCCESS) {
                mPlayer.release();
                throw new ConfigRetryException(
                        "Unable to set the loop point at "
                                + (realBuffer.length / 2) + ". Error Code = "
                                + result);
            }
        }

        mPlayer.setStereoVolume(AudioTrack.getMaxVolume(),
                AudioTrack.getMaxVolume());
        mPlayer.write(realBuffer, 0, realBuffer.length);

        // The monitor is held from the ready signal until wait() below lets it go, so a stop
        // notified meanwhile (during the pause) waits for the wait and is not lost.
        synchronized (mutex != null ? mutex : this) {
        // Waiters are told the track is ready once data is written, before playback starts.
        if (mutex != null) {
            synchronized (mutex) {
                Log.d(LOG_TAG, "PlayThread is ready. Notify others");
                mutex.notifyAll();
            }
        }

        try {// sleep 0.2s until the Audio Track is ready.
            Thread.sleep(200);
        } catch (InterruptedException e) {
        }

        playerState = mPlayer.getState();

        AudioControl.setStillPlayingAudio(true);
        Log.d(LOG_TAG, "PlayThread starts playing audio");
        mPlayer.play();

        // Playback continues until some other thread calls notifyAll on the mutex. The earlier
        // notify here does not wake this thread, because it was not waiting yet.
        if (mutex != null) {
            synchronized (mutex) {
                try {
                    /**
                     * Keep playing until another thread notifies the
                     * mutex.
                     */
                    mutex.wait();
                } catch (InterruptedException e) {
                }
            }
        } else {
            try {
                /**
                 * Without a mutex, play for 3 seconds.
                 */
                Thread.sleep(3000L);
            } catch (InterruptedException e) {
            }
        }
        }

        // Stop play power up wave
        mPlayer.stop();
        mPlayer.flush();
        mPlayer.release();
        mPlayer = null;

        Log.d(LOG_TAG, "PlayThread completed!");
        AudioControl.setStillPlayingAudio(false);
    }

}
