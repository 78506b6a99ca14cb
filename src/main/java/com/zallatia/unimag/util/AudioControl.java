/*
 * Keeps one static volatile flag, so a value set by a player thread reaches polling threads
 * without locking; it starts out false.
 */
package com.zallatia.unimag.util;

/**
 * The process-wide "still playing audio" flag. Players set it while their audio runs; recorders
 * and parsers poll it and stop once it is cleared. Read and written by several threads.
 */
public class AudioControl {

    private static volatile boolean stillPlayingAudio = false;

    public static void setStillPlayingAudio(boolean value) {
        stillPlayingAudio = value;
    }

    public static boolean isStillPlayingAudio() {
        return stillPlayingAudio;
    }
}
