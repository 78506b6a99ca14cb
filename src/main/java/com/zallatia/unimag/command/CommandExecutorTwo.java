/*
 * Runs one Command and stores its response on it. Under executeLock it switches the shared power
 * tone on or off, builds a fresh parser plus, as the command asks, receiver and sender threads,
 * sets the still-playing flag, starts the threads and keeps parser.parseData() as the response.
 * The finally block stops the power and frees the lock even on failure.
 */
package com.zallatia.unimag.command;

import com.zallatia.unimag.autoconfig.ConfigParameter;
import com.zallatia.unimag.parser.CommandWaveformParserTwo;
import com.zallatia.unimag.util.AudioControl;
import com.zallatia.unimag.util.CommUtil;
import com.zallatia.unimag.util.Log;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class CommandExecutorTwo {
    public static final String LOG_TAG = "Command";

    private ConfigParameter configParameter;
	
	public CommandExecutorTwo(ConfigParameter configParameter) {
		this.configParameter = configParameter;		
	}

	/**
	 * A field so that stop() on another thread can reach the parser of the run in progress.
	 */
	CommandWaveformParserTwo parser = null;
	
	private Lock executeLock = new ReentrantLock();
		
	public void execute(Command command) throws Exception {

    	if (command == null) {
    		return;
    	}

    	// Clears the flag and halts any earlier parser before this call waits on the lock.
    	stop();
    	command.clearResponse();
    	
		executeLock.lock();
		// The finally below gives the lock back and stops the power even when a setup step throws.
		PowerSupplier powerSupplier = null;
		try {
		
		// The shared instance keeps the frequency its first caller passed, so a changed output
		// frequency does not reach it.
		powerSupplier = PowerSupplier.getInstanace(configParameter.getOutputFrequency(), CommUtil.PowerUpFrequency.PowerupWith2K);
		
		if (command.isPowerNeeded()) {
			powerSupplier.start();
		} else {
			powerSupplier.stop();
		}
		
    	Log.i(LOG_TAG, "==> Executing command [" + command.getClass().getName() + "]");
    	
    	parser = new CommandWaveformParserTwo(configParameter);
    	
    	ResponseReceiverTwo receiver = null;
    	Thread receiverThread = null;

    	// not every command needs a receiver
    	if (command.toUseReceiver()) {
    		receiver =	new ResponseReceiverTwo(configParameter, parser);
    		receiver.initialize();
    		receiverThread = new Thread(receiver);
    		receiverThread.setName("CommandExecutor.Receiver");
    	}

    	// not every command needs a sender
    	CommandSenderTwo sender = null;
    	Thread senderThread = null;
    	
    	if (command.toUseSender()) {
	        sender = new CommandSenderTwo(command,
				        				 configParameter.getOutputFrequency(),
				        				 configParameter.getOutputWaveDirection());
	        sender.initialze();
	        senderThread = new Thread(sender);
			senderThread.setName("CommandExecutor.Sender");
    	}
        

        // continuingly playing audio
        AudioControl.setStillPlayingAudio(true);
		
        // start receiver if exists
        if (receiverThread != null) {
        	receiverThread.start();
        }
        
        // start sender if exists
        if (senderThread != null) {
			senderThread.start();	
        }
		
        // Validity is only logged; the response is kept either way.
        byte[] responseData = parser.parseData(); 
        command.setResponse(responseData);
        boolean isFormarValid = command.isResponseFormatValid();
        Log.d(LOG_TAG, "Command Format Valid? [" + isFormarValid + "]");
        
		} finally {
        if (powerSupplier != null) {
        	powerSupplier.stop();
        }
        
        executeLock.unlock();
		}
        
        // Skipped when the try block throws.
        System.gc();
	}
	
	public void stop(){
		AudioControl.setStillPlayingAudio(false);
		if (parser != null) {
			parser.stop();
		}		
		// tryLock succeeds only if the lock is free or held by this thread, so a lock held by
		// execute on another thread is left alone.
		if (executeLock != null && executeLock.tryLock()) {
			executeLock.unlock();
		}
	}
}
