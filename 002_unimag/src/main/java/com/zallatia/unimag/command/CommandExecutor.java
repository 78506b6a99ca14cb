package com.zallatia.unimag.command;

import com.zallatia.unimag.autoconfig.ConfigParameter;
import com.zallatia.unimag.parser.CommandWaveformParser;
import com.zallatia.unimag.util.AudioControl;
import com.zallatia.unimag.util.Log;

public class CommandExecutor {
    public static final String LOG_TAG = "Command";

    private ConfigParameter configParameter;
	
	public CommandExecutor(ConfigParameter configParameter) {
		this.configParameter = configParameter;		
	}
		
	/**
	 * Runs one command with a receiver and a sender thread, then parses and stores the response. A
	 * null command does nothing.
	 */
	public void execute(Command command) throws Exception {

    	if (command == null) {
    		return;
    	} else {
    		Log.i(LOG_TAG, "==> Executing command [" + command.getClass().getName() + "]");
    		command.clearResponse();

    	}
    	
    	// New mutexes are made per call, so notifies from an earlier run cannot wake this one.
    	Object commandMutex = new Object();
    	Object responseMutex = new Object();

    	CommandWaveformParser parser = new CommandWaveformParser(configParameter);
    	
    	ResponseReceiver receiver = new ResponseReceiver(configParameter, parser, responseMutex, commandMutex);
    	receiver.initialize();
        Thread receiverThread = new Thread(receiver);
    	
        CommandSender sender = new CommandSender(command.createSendCommand(),
        									   configParameter.getOutputFrequency(),
        									   configParameter.getOutputWaveDirection(),
        									   500,
        									   commandMutex);
        sender.initialze();
        Thread senderThread = new Thread(sender);
    	        

        AudioControl.setStillPlayingAudio(true);
		
        // The receiver starts first and signals when ready, so recording is set up before the
        // sender plays.
        receiverThread.start();
        synchronized(responseMutex) {
			try {
				responseMutex.wait();
			} catch (InterruptedException e) {
			}
        }

        senderThread.start();
        
        synchronized(responseMutex) {
			try {
				Log.d(LOG_TAG, "CommandExecutor waits for the audio to be read");
				// Waits at most 180000 ms for the receiver's final notify. The response is parsed
				// even if the wait times out.
				responseMutex.wait(180000);
			} catch (InterruptedException e) {
			}
        	
        }

        byte[] responseData = parser.parseData();
        command.setResponse(responseData);

        // Validity is only logged. Callers read the result through the command.
        boolean isFormarValid = command.isResponseFormatValid();
        Log.d(LOG_TAG, "Command Format Valid? [" + isFormarValid + "]");
        
	}
	
	public void stop(){
		
	}
}
