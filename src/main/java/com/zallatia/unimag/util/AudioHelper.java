/*
 * Wraps the AudioManager taken from the context given. Call setVolume before resetVolume:
 * resetVolume writes back whatever setVolume last saved, and on a fresh helper that is 0, which
 * would silence music.
 */
package com.zallatia.unimag.util;

import android.content.Context;
import android.media.AudioManager;

import com.zallatia.unimag.autoconfig.InvalidParameterException;

/**
 * Raises the music volume for the reader's audio (the auto-config search) and puts the user's
 * level back afterwards.
 */
public class AudioHelper {

    private AudioManager audioManager;
    private int savedVolume;

    public AudioHelper(Context context) throws InvalidParameterException {
        // A null context leaves audioManager null, so it ends in the same exception as a missing
        // service.
        if (context != null) {
            audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        }
        if (audioManager == null) {
            throw new InvalidParameterException("No audio service available");
        }
    }

    /**
     * Saves the current music level and sets the maximum.
     */
    public void setVolume() {
        savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        // Flag 0 changes the level without showing the volume panel or playing a sound.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
    }

    /**
     * Restores the music level saved by setVolume.
     */
    public void resetVolume() {
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0);
    }
}
