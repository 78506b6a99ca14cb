/*
 * Runs one Command at a time against the reader over audio. The constructor copies the
 * ConfigParameter into a StructConfigParameters. execute stops any earlier run, takes a lock
 * shared by every instance, and powers the reader as the command asks. It then starts receiver and
 * sender threads and blocks in the parser until it yields data or is stopped. The parsed bytes
 * become the command's response; the format check is only logged. The finally block stops power
 * and frees the lock, and stop, which another thread can call, ends a running parse.
 */
package com.zallatia.unimag.command;

import IDTech.MSR.XMLManager.StructConfigParameters;

import com.zallatia.unimag.autoconfig.ConfigParameter;
import com.zallatia.unimag.parser.CommandWaveformParser;
import com.zallatia.unimag.util.AudioControl;
import com.zallatia.unimag.util.CommUtil;
import com.zallatia.unimag.util.Log;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/*
 * Executes a Command: sends it to the reader and parses the response.
 */
public class CommandExecutor {
    public static final String LOG_TAG = "Command";
    private ConfigParameter configParameter;

    CommandWaveformParser parser = null;

    // The PowerSupplier is shared among all commands
    PowerSupplier powerSupplier = null;

    /**
     * Static, so this single lock serialises execute across all CommandExecutor instances.
     */
    private static Lock executeLock = new ReentrantLock();
    private boolean saveWaveformData = false;

    private StructConfigParameters _myConfigParams = null;

    /**
     * Takes effect from the next execute, because each new parser receives it then.
     */
    public void setStructConfigParameters(StructConfigParameters myConfigParams) {
		this._myConfigParams = myConfigParams;
	}

    public CommandExecutor(ConfigParameter configParameter) {
        this.configParameter = configParameter;

		this._myConfigParams = new StructConfigParameters();
		this._myConfigParams.setModelNumber(configParameter.getModel());
		this._myConfigParams.setFrequenceOutput(configParameter.getOutputFrequency());
		this._myConfigParams.setFrequenceInput(configParameter.getInputFrequency());
		this._myConfigParams.setDirectionOutputWave(configParameter.getOutputWaveDirection());
		this._myConfigParams.setWaveDirection(configParameter.getInputWaveDirection());
		this._myConfigParams.setBaudRate(configParameter.getBaudRate());

		this._myConfigParams.sethighThreshold(configParameter.getDataHighThreshold());
		this._myConfigParams.setlowThreshold(configParameter.getDataLowThreshold());
		this._myConfigParams.setMax(configParameter.getMaxSampleCount());
		this._myConfigParams.setMin(configParameter.getMinSampleCount());
		// The preamble factor is fixed at 2 rather than taken from configParameter.
		this._myConfigParams.setPreAmbleFactor((short) 2);
		this._myConfigParams.setRecordBufferSize(configParameter.getAudioRecordBufferSize());
		this._myConfigParams.setRecordReadBufferSize(configParameter.getReadBufferSize());
	}

    public void setEnableSaveLog(boolean bSaveLog) {
        saveWaveformData = bSaveLog;
    }

    public void executeSDK(Command command) throws Exception {
        execute(command,true);
    }

    /**
     * Like executeSDK, this passes true, so parseData is reached only through execute(command,
     * false).
     */
    public void execute(Command command) throws Exception {
        execute(command,true);
    }

    public void execute(Command command, boolean bFromSDK) throws Exception {
        if (command == null) {
            return;
        }

        // stop the previous command
        stop();

        // clear the previous command
        command.clearResponse();

        // Only one thread can execute at a time; the finally below gives the lock back and
        // stops the power even when a setup step throws
        executeLock.lock();
        try {

		// 2K by default; the command's send_2_4K flag switches to 2.4K.
		int powerUpFrequency = CommUtil.PowerUpFrequency.PowerupWith2K;
		if (command.toSend_2_4K()) {
			powerUpFrequency = CommUtil.PowerUpFrequency.PowerupWith2_4K;
		}

        // get instance of power supplier
		powerSupplier = PowerSupplier.getInstanace(configParameter.getOutputFrequency(), powerUpFrequency);
		// A command that needs no power still stops any power left running.
		if (command.isPowerNeeded()) {
			powerSupplier.start();
		} else {
			powerSupplier.stop();
		}

        Log.i(LOG_TAG, "==> Executing command ["+command.getClass().getName()+"]");

        // the parser is fed by the ResponseReceiver
        parser = new CommandWaveformParser(configParameter);
        parser.setEnableSaveLog(saveWaveformData);
        parser.setStructConfigParameters(this._myConfigParams);

        // ResponseReceiver related objects
        ResponseReceiver receiver = null;
        Thread receiverThread = null;
        if (command.toUseReceiver()) {
            receiver = new ResponseReceiver(configParameter, parser);
            receiver.initialize();
            receiverThread = new Thread(receiver);
            receiverThread.setName("CommandExecutor.Receiver");
        }

        // CommandSender related objects
        CommandSenderTwo sender = null;
        Thread senderThread = null;
        if (command.toUseSender()) {
            sender = new CommandSenderTwo(command, configParameter.getOutputFrequency(), configParameter.getOutputWaveDirection());
            sender.initialze();
            senderThread = new Thread(sender);
            senderThread.setName("CommandExecutor.Sender");
        }
		// stop() cleared this flag, and the parser's wait returns as soon as the flag is false, so
		// it must be set again before the threads start.
		AudioControl.setStillPlayingAudio(true);

        // Start threads
        if (receiverThread != null) {
            receiverThread.start();
        }
        if (senderThread != null) {
            senderThread.start();
        }

        ////// Start - Must Wait until parse() method returned
        byte[] responseData = null;
        // Blocks until the parser returns data, or returns null after it is stopped or the audio
        // flag goes false.
        if (bFromSDK) {
            responseData = parser.parseDataSDK();
        } else {
            responseData = parser.parseData();
        }
        // Receiver and sender are asked to stop only after parsing has ended; their threads are
        // not joined here.
        if (receiver != null) {
            receiver.stopReceiver();
        }
        if (sender != null) {
            sender.stopSender();
        }
        ////// End - Must Wait until parse() method returned

        command.setResponse(responseData);
        boolean isFormarValid = command.isResponseFormatValid();
        Log.d(LOG_TAG, "Command Format Valid? ["+isFormarValid+ "]");

        } finally {
        if (powerSupplier != null) {
        	powerSupplier.stop();
        }

        // release the lock for other operation
        executeLock.unlock();
        }
    }

    public void stop() {
		AudioControl.setStillPlayingAudio(false);

        if (parser != null) {
            parser.stop();
        }

        if (powerSupplier != null) {
        	powerSupplier.stop();
        }

        // tryLock succeeds only when no other thread holds the lock, and is then undone at once.
        // This never releases a lock held by an execute running on another thread.
        if (executeLock != null && executeLock.tryLock()) {
            executeLock.unlock();
        }

        // This 200 ms pause runs on every call, including the one at the start of execute.
        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
        }
    }
}
