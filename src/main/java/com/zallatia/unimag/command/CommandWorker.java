/*
 * Gives worker loops a volatile run flag, so a clear made on another thread reaches the loop; both
 * stop methods clear the same flag and nothing here sets it back.
 */
package com.zallatia.unimag.command;

/**
 * Base of the threads that play a command or record its response. Their loops run while okToRun
 * is set; stopSender() / stopReceiver() clear it from another thread.
 */
public abstract class CommandWorker implements Runnable {

    protected volatile boolean okToRun = true;

    public void stopSender() {
        okToRun = false;
    }

    public void stopReceiver() {
        okToRun = false;
    }
}
