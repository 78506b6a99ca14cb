/*
 * Searches for reader settings that work on this phone by walking a list of profiles read from an
 * XML file. For each profile it sends test commands through uniMagReaderHelper and scores the
 * captured waveform with WaveformAnalyze. The search runs on its own thread: run sets the volume,
 * runs the profile loop, and on every path restores the volume and wakes the caller's mutex.
 * Replies and timeouts arrive through the autoConfigMsg callbacks, which store the reply, set
 * bReturnedCommand and notify the per-command lock the search thread waits on. The chosen profile
 * is saved and passed to AutoConfigClient.reportConfig; safeStop sets a flag each stage checks.
 */
package com.zallatia.unimag.autoconfig;

import IDTech.MSR.XMLManager.StructConfigParameters;
import IDTech.MSR.uniMag.Common;
import IDTech.MSR.uniMag.WaveformAnalyze;
import IDTech.MSR.uniMag.autoConfigMsg;
import IDTech.MSR.uniMag.uniMagReaderHelper;

import android.content.Context;
import android.os.Build;

import com.zallatia.unimag.command.CommandExecutor;
import com.zallatia.unimag.util.AudioControl;
import com.zallatia.unimag.util.AudioHelper;
import com.zallatia.unimag.util.CommUtil;
import com.zallatia.unimag.util.ConfigFileUtil;
import com.zallatia.unimag.util.Log;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * As a Thread it can be started only once, so a forced search after an earlier one needs a new
 * instance. Before each command it sends, it registers itself as the helper's message receiver.
 */
public class AutoConfig extends Thread implements autoConfigMsg {
	public static final String LOG_TAG = "AutoConfig";
	public static final String VERSION_NUMBER = "0.9";
	private Context context;
	private AutoConfigClient client;

	/**
	 * Public and static. The constructor reads it to choose a ConfigHelper, and it is passed to
	 * every ConfigParameter built here. The static block fills it from Build when the class loads,
	 * and it keeps this default if reflection fails.
	 */
	public static String manufacturer = "Unknown Manufacturer";
	/**
	 * Passed to the ConfigHelper and written in log lines. The static block fills it and keeps
	 * this default on failure.
	 */
	private static String model = "Unknown Model";

	/**
	 * Nothing in this class waits on this lock or on playMutex; safeStop only notifies them.
	 */
	private Object recordMutex = new Object();
	private Object playMutex = new Object();
	/**
	 * Guards askedToBeStopped and carries the stop handshake. safeStop waits on it after setting
	 * the flag, and each askedToBeStopped() check that finds the flag set notifies it, so safeStop
	 * returns once the search notices the stop or after 3 s.
	 */
	private Object stopConfigMutex = new Object();
	/**
	 * One lock per command type. The search thread waits on the lock that matches the command it
	 * just sent, and the callback for that command ID notifies it on a reply or a timeout.
	 */
	private Object sendCmdGetLongStringMutex = new Object();
	/**
	 * notifyAllMutex and safeStop do not wake this lock. A stop during a settings wait is
	 * therefore noticed only at the next one-second wake-up inside mutexWaitProcess.
	 */
	private Object sendCmdGetSettingsMutex = new Object();
	private Object sendCmdGetPowerStringMutex = new Object();
	private Object sendCmdSetBaudrateMutex = new Object();
	/**
	 * May be null, in which case no one is woken. When set, run's finally block notifies every
	 * waiter once the search ends, whether it succeeded, failed or was stopped.
	 */
	private Object mutex; // use to notify main thread
	/**
	 * Chosen in the constructor from the manufacturer name and handed to
	 * ConfigFromXMLFile.addProfiles, which builds the profile list.
	 */
	private ConfigHelper configHelper;
	/**
	 * Cleared at the start of run and set only by safeStop. The search reads it through
	 * askedToBeStopped() before each stage.
	 */
	private boolean askedToBeStopped = false;
	private CommandExecutor commandExecutor;
	/**
	 * Passed to CommUtil.setEnableSaveLog when the search begins, so it must be set before the
	 * thread starts.
	 */
	private boolean bSaveLog = false;
	/**
	 * Chooses between two search paths. With commands, every frequency-supported profile is tried,
	 * and success needs a long-string reply. Without them, only 9600-baud profiles are tried, and
	 * a power-up string alone counts as success.
	 */
	private boolean isSupportCommands = false;
	/**
	 * Must be set before the thread starts or safeStop is called, because every command and
	 * stopEveryThing call it with no null check.
	 */
	private uniMagReaderHelper myUniMagReaderHelper = null;
	/**
	 * Shared with the callback thread. It is cleared before each command, set true by
	 * onReceiveMsgCommandResult on an accepted reply and set false by onReceiveMsgTimeout. The
	 * search reads it after the wait to decide success.
	 */
	private boolean bReturnedCommand = false;
	/**
	 * Copy of the last accepted reply. The search reads it after a successful wait, for example to
	 * test for the "IDT" prefix or a first byte of 0x15.
	 */
	private byte[] commandResult = null;

	public static String getVersion() {
		return VERSION_NUMBER;
	}

	public void setUniMagReaderHelper(uniMagReaderHelper myUniMagReaderHelper) {
		this.myUniMagReaderHelper = myUniMagReaderHelper;
	}

	public void setEnableSaveLog(boolean value) {
		this.bSaveLog = value;
	}

	public void setSupportCommands(boolean value) {
		this.isSupportCommands = value;
	}

	/**
	 * Matches the manufacturer case-insensitively, so "samsung" and "SAMSUNG" both get
	 * SamsungConfigHelper. Any other value, or null, gets the base ConfigHelper.
	 */
	public AutoConfig(AutoConfigClient client, Context context, Object mutex) {
		this.context = context;
		this.mutex = mutex;
		this.client = client;
		if (manufacturer != null) {
			if (manufacturer.equalsIgnoreCase("Samsung")) {
				configHelper = new SamsungConfigHelper(manufacturer, model);
			} else if (manufacturer.equalsIgnoreCase("htc")) {
				configHelper = new HtcConfigHelper(manufacturer, model);
			} else if (manufacturer.equalsIgnoreCase("LGE")) {
				configHelper = new LGEConfigHelper(manufacturer, model);
			} else if (manufacturer.equalsIgnoreCase("Motorola")) {
				configHelper = new MotorolaConfigHelper(manufacturer, model);
			} else if (manufacturer.equalsIgnoreCase("Toshiba")) {
				configHelper = new ToshibaConfigHelper(manufacturer, model);
			} else {
				configHelper = new ConfigHelper(manufacturer, model);
			}
		} else {
			configHelper = new ConfigHelper(manufacturer, model);
		}
		this.setName("AutoConfig");
	}

	/**
	 * Reads the profile stored by an earlier search; this class writes that file with
	 * ConfigFileUtil.saveConfigToFile when a search picks a profile.
	 */
	public ConfigParameter getSavedConfig() {
		return ConfigFileUtil
				.getConfigFromSavedFile(context);
	}

	/**
	 * Without isForce no search runs. The saved config is reported at once on the caller's thread
	 * with true as the second argument, while every result of a real search passes false. With
	 * isForce the search thread starts, and Thread.start throws IllegalThreadStateException if
	 * called a second time.
	 */
	public void startAutoConfig(boolean isForce, int connectorType) {
		if (!isForce) {
			ConfigParameter config = ConfigFileUtil
					.getConfigFromSavedFile(context);
			client.reportConfig(config, true);
		} else {
			this.start();
		}
	}
	
	/**
	 * Profile file name passed to ConfigFromXMLFile.Initial. It stays null unless the
	 * three-argument startAutoConfig sets it.
	 */
	String strXMLfilename = null;
	/**
	 * Stores the file name before delegating, because run reads it on the search thread. A call
	 * without isForce stores it but only reads the saved config.
	 */
	public void startAutoConfig(String strXMLfilename, boolean isForce, int connectorType) {
		this.strXMLfilename = strXMLfilename;
		
        startAutoConfig(isForce, connectorType);
	}

	/**
	 * Writes a header, then one row per analysis result, to the clean log file, and writes the
	 * header to logcat too. An empty list writes nothing.
	 */
	private void WriteWaveformAnalyzeResultsInfo(
			List<WaveformAnalyze.WaveformAnalyzeResult> queueAnalyzeResult) {
		int countofResults = queueAnalyzeResult.size();
		if (countofResults <= 0)
			return;

		WaveformAnalyze.WaveformAnalyzeResult mywaveformAnalyzeResult = null;
		mywaveformAnalyzeResult = queueAnalyzeResult.get(0);
		Log.d("***~~~***",">>>>>>>>****Waveform Analyze Results Info" + "(" + countofResults + ")"+ "****>>>>>>>>");
		Log.d("***~~~***","Index:   Result:    InputFreq:   Baud Rate:  Buffersize:   Profile:");

		CommUtil.WriteCleanLogIntoFile(">>>>>>>>****Waveform Analyze Results Info" + "(" + countofResults + ")"
						 + "****>>>>>>>>");
		CommUtil.WriteCleanLogIntoFile("Index:   Result:   InputFreq:    Baud Rate:  Buffersize: Profile:");

		for (int i = 0; i < countofResults; i++) {
			mywaveformAnalyzeResult = queueAnalyzeResult.get(i);
			WriteWaveformAnalyzeProfileInfo(i, mywaveformAnalyzeResult);
		}
	}

	/**
	 * Formats one result as index, score, input frequency, baud rate, buffer size and profile
	 * name. In the file, a profile with any nonzero voice-recognition flag gets "(VG)" after its
	 * score; the logcat line never carries it.
	 */
	private void WriteWaveformAnalyzeProfileInfo(int index, WaveformAnalyze.WaveformAnalyzeResult mywaveformAnalyzeResult) {
		boolean bUseVoiceRecognition = true;
		
		String profileName = mywaveformAnalyzeResult.strProfileName;
		String strResult = Common.getDoubleValue(mywaveformAnalyzeResult.resultOfAnalyze);
		int baudRate = mywaveformAnalyzeResult.structConfigParameters.getBaudRate();
		int freqInput = mywaveformAnalyzeResult.structConfigParameters.getFrequenceInput();
		int buffersize = mywaveformAnalyzeResult.structConfigParameters.getRecordBufferSize();
		int nVoiceRecognition = mywaveformAnalyzeResult.structConfigParameters.getUseVoiceRecognition();
		
		if(nVoiceRecognition == 0) {
			bUseVoiceRecognition = false;
		} else {
			bUseVoiceRecognition = true;
		}

		if (bUseVoiceRecognition) {
			CommUtil.WriteCleanLogIntoFile("No.(" + index + ") , " + strResult
					 + "(VG)" + " , " + freqInput + " , " + baudRate
					 + " , " + buffersize + " , " + profileName);
		} else {
			CommUtil.WriteCleanLogIntoFile("No.(" + index + ") , " + strResult
					 + " , " + freqInput + " , " + baudRate + " , "
					 + buffersize + " , " + profileName);
		}
		Log.d("***~~~***","No.(" + index + ") , " + strResult + " , " + freqInput + " , "
						 + baudRate + " , " + buffersize + " , " + profileName);
	}

	/**
	 * Any exception from the search ends it with reportConfig(null, false), unless a stop was
	 * requested; in that case run reports nothing to the client.
	 */
	@Override
	public void run() {
		AudioHelper audioHelper = null;
		try {
			askedToBeStopped = false;
			audioHelper = new AudioHelper(context);
			if (audioHelper == null) {
				return;
			}
			// The volume is set before any command is sent to the reader.
			audioHelper.setVolume();
			configUniMagSelectBestOne();
		} catch (Exception e) {
			Log.e(LOG_TAG, "Autoconfig aborted due to Throwable: ");
			e.printStackTrace();

			if (!askedToBeStopped()) {
				client.reportConfig(null, false);
			}
		} finally {
			// The user's volume comes back and the search's log is closed on every way out.
			if (audioHelper != null) {
				audioHelper.resetVolume();
			}
			CommUtil.closeLogFile();
			Log.d(LOG_TAG, "MainThread is done. Notify the calling thread.");
			// Wakes whoever passed this mutex to the constructor, on success, failure or stop
			// alike.
			if (mutex != null) {
				synchronized (mutex) {
					mutex.notifyAll();
				}
			}
		}
	}

	/**
	 * Cancels a pending set-baud-rate command on the reader helper. The search calls it after
	 * every command wait, whatever the command, and safeStop calls it first.
	 */
	private void stopEveryThing() {
        myUniMagReaderHelper.cancelCommandSetBaudRate();
	}

	/**
	 * Tries to switch the reader's baud rate with two attempts, passing 0 and then 1 to
	 * sendCommandSetBaudrateForAutoCfg. The attempt that got a reply is stored as config's output
	 * wave direction. It returns 2 on a reply, 1 when neither attempt got one, and 0 when a stop
	 * is seen. Example: with no reply to the first attempt but a reply to the second, direction
	 * becomes 1 and the result is 2.
	 */
	private int trySetBaudrate(ConfigParameter config) {
		int nBaudRate = config.getBaudRate();
		int nOutFreq = config.getOutputFrequency();
		int nInputFreq = config.getInputFrequency();
		Log.i(LOG_TAG, "TRY Set baud rate [" + nBaudRate + "]");
		Log.i(LOG_TAG, "TRY with Output/Input Frequencies = ["
				 + nOutFreq + "/" + nInputFreq + "]");
		String buffer = null;
		if (askedToBeStopped()) {
			return 0;
		}

		// command to try 1
		myUniMagReaderHelper.AutoConfigSetParameters(config);
		// Parameters are loaded first, then the flag is cleared and the receiver set, and the
		// command is sent last, so only a reply to this command can set bReturnedCommand.
		bReturnedCommand = false;
		myUniMagReaderHelper.setAutoConfigMsgReceiver(this);
		myUniMagReaderHelper.sendCommandSetBaudrateForAutoCfg(0);

		Log.d("***~~~***", "***=== sending the set baud rate command (0)");
		// The command goes out before this lock is taken, so success is judged by bReturnedCommand
		// after the wait, not by catching the notify. A stop or interrupt during the wait returns
		// 0 straight away.
		synchronized (sendCmdSetBaudrateMutex) {
			if (mutexWaitProcess(sendCmdSetBaudrateMutex) == false) {
				return 0;
			}
			stopEveryThing();
		}
		Log.d("***~~~***", "***===  command end");
		if (bReturnedCommand) 
		{
			// okay to set baud rate
			Log.d("***~~~***", "***=== set baud rate okay...");
			buffer = Common.getHexStringFromBytes(commandResult);
			Log.w(LOG_TAG, "Found result - [" + buffer + "]");
			CommUtil.WriteLogIntoFile("set baud rate okay - [" + new String(commandResult) + "]");
			// The first attempt passed 0, so direction 0 is recorded.
			config.setOutputWaveDirection((short) 0);
			if (askedToBeStopped()) {
				return 0;
			}
			return 2;
		}

		if (askedToBeStopped()) {
			return 0;
		}
		

		// set second time
		myUniMagReaderHelper.AutoConfigSetParameters(config);
		bReturnedCommand = false;

		myUniMagReaderHelper.setAutoConfigMsgReceiver(this);
		myUniMagReaderHelper.sendCommandSetBaudrateForAutoCfg(1);

		Log.d("***~~~***", "***=== sending the set baud rate command (1)");
		// The second attempt waits once for up to 3 s, and a notify ends that wait early. An
		// interrupt is swallowed, and the flag is read as it stands.
		synchronized (sendCmdSetBaudrateMutex) {
			try {
				sendCmdSetBaudrateMutex.wait(3000);
				stopEveryThing();
			} catch (InterruptedException e) {
			}
		}
		Log.d("***~~~***", "***===  send baud rate command end");
		if (bReturnedCommand)
		{
			// okay to set baud rate
			Log.d("***~~~***", "***=== set baud rate okay...");
			buffer = Common.getHexStringFromBytes(commandResult);
			Log.w(LOG_TAG, "Found result - [" + buffer + "]");
			CommUtil.WriteLogIntoFile("set baud rate okay - [" + new String(commandResult) + "]");
			config.setOutputWaveDirection((short) 1);
			if (askedToBeStopped()) {
				return 0;
			}
			return 2;
		}

		if (askedToBeStopped()) {
			return 0;
		}

		// 1 means neither attempt got a reply; it does not mean a stop.
		return 1;
	}

	
	/**
	 * The caller must hold the monitor of mutex, because wait needs it. It makes eight wait calls
	 * of up to one second each and counts one per call, whether a notify or the timeout ended it.
	 * A successful call therefore lasts up to 8 s and returns true. It returns false when a stop
	 * is seen before any wait or the thread is interrupted.
	 */
	private boolean mutexWaitProcess(Object mutex) {
		// if program was asked to exit
		if (askedToBeStopped()) {
			return false;
		}

		boolean bresault = false;
		try {
			int count = 0;
			// 8 waits of 1s each
			int single_timeout = 1000;
			while (count < 8) {
				// if program was asked to exit
				if (askedToBeStopped()) {
					return false;
				}
				mutex.wait(single_timeout);
				count++;
			}

			bresault = true;
		} catch (InterruptedException ie) {
			Log.d("##### Notified #####", "##### Notified #####");
			bresault = false;
		}

		return bresault;
	}

	/**
	 * Walks the profiles in order. Each profile that passes the filters gets a power-up string
	 * command over input directions 1 then 0; with commands, it then gets a long-string command
	 * over output directions 1 then 0. Every fully answered profile is scored. The search ends
	 * early when chooseOneBestRapidly returns a choice. Otherwise chooseOneBest, or the lowest
	 * score kept by setCurrentBestProfile, decides after the last profile.
	 */
	private void configUniMagSelectBestOne() throws Exception {
		Log.i(LOG_TAG, "Start to configure " + model + " by " + manufacturer);

		CommUtil.WriteLogIntoFile("****** ===== Start to auto configure " + model + " ===== ********");

		if (askedToBeStopped()) {
			return;
		}
		client.reportProgress(0);

		CommUtil.createLogFile(context);
		CommUtil.setEnableSaveLog(bSaveLog);
		// The WaveformAnalyze results, currentBestResult and bestProfileName are static, so they
		// are reset here before any profile is scored. currentBestConfig belongs to the instance
		// and is not reset here.
		WaveformAnalyze.clearResults();
		currentBestResult = 1.0;
		bestProfileName = "";
		int baudRate = 0;
		int nPreBaudRate = 0;
		// countFailedProfiles rises for every profile reached, skipped ones included.
		// countSucceededProfiles rises only for scored ones, and the final summary takes failures
		// as the difference.
		int countFailedProfiles = 0;
		int countSucceededProfiles = 0;

		List<long[]> failedTime = new ArrayList<long[]>();
		List<long[]> SucceededTime = new ArrayList<long[]>();
		long timeElapsed;

		long beginTime = Common.getCurrentTime();

		ConfigFromXMLFile myConfigFromXMLFile = new ConfigFromXMLFile();

		int indexCurrent = 0;

		StructConfigParameters myStructConfigParameters = null;
		int countOfProfiles = 0;

		// Once a direction gets a reply it is kept for all later profiles, and the other direction
		// is skipped for them; -1 means not yet known.
		int inWavDirection = -1;
		int outWavDirection = -1;

		myStructConfigParameters = null;
		myConfigFromXMLFile.Initial(strXMLfilename, manufacturer);
		// totalCount is static and serves as the denominator of the progress percentage.
		totalCount = myConfigFromXMLFile.addProfiles(configHelper);
		
		Log.i(LOG_TAG, "** total count " + totalCount);
		indexCurrent = 0;
		while ((myStructConfigParameters = myConfigFromXMLFile.getNextConfig()) != null) 
		{
	        if (askedToBeStopped())
	            break;
            // Holds the rate of the profile read just before, skipped or not, so the baud-rate
            // command is sent only when the rate changes. It starts at 0, so the first profile
            // that reaches that step with commands always gets the command.
            nPreBaudRate = baudRate;
            baudRate = myStructConfigParameters.getBaudRate();
            countFailedProfiles++;
            ++indexCurrent;
            // indexOfProfileTried is static and not reset by this method, so a new instance
            // resumes after the last profile an earlier search reached. Example: if an earlier
            // search stopped after profile 5, profiles 1 to 5 are passed over here until
            // resetProfileTriedIndex is called.
            if (indexCurrent <= indexOfProfileTried)
                continue;
            // Counted as tried before the filters below, so filtered profiles also advance the
            // progress figure.
            ++indexOfProfileTried;
            // Without command support, profiles at other rates fall through with no log line.
            if (this.isSupportCommands || 9600 == baudRate)
            {
                if(Common.checkFrequencySupported(myStructConfigParameters.getFrequenceInput(), myStructConfigParameters.getFrequenceOutput() ))
                {	
                	// Uses integer division and needs at least 3 input samples per baud. Example:
                	// 48000/9600 = 5 passes, while 22050/9600 = 2 is skipped.
                	if(myStructConfigParameters.getFrequenceInput()/myStructConfigParameters.getBaudRate() < 3)
                	{
                		Log.i(LOG_TAG, "Skip profile: not enough sample points (input freq/baud rate: " + myStructConfigParameters.getFrequenceInput() + "/" 
                				+ myStructConfigParameters.getBaudRate());
                		CommUtil.WriteLogIntoFile("Skip profile: not enough sample points (input freq/baud rate: " + myStructConfigParameters.getFrequenceInput() + "/" 
                				+ myStructConfigParameters.getBaudRate());
                		continue;
                	}
                    if (this.askedToBeStopped())
                        break;
                    client.reportProgress(getCurrentExecutionPercent());
                    CommUtil.WriteLogIntoFile("****** TRY " + myStructConfigParameters.getModelNumber() + " PROFILE" + "********");
                    CommUtil.WriteLogIntoFile("****** PROFILE Index: " + indexOfProfileTried + "/" + totalCount + "********");
                    Log.i("***~~~***", "****** TRY " + myStructConfigParameters.getModelNumber() + " PROFILE" + "********");
                    Log.i("***~~~***", "****** PROFILE Index: " + indexOfProfileTried + "/" + totalCount + "********");
                    Log.w(LOG_TAG, myStructConfigParameters.toString());
                    ConfigParameter config = CommUtil.getConfigParameterFromStruct(manufacturer, myStructConfigParameters.getModelNumber(), myStructConfigParameters);
                    // with command support, once a profile succeeded only channel 0x30 profiles are tried
                    byte shuttleChannel = config.getShuttleChannel();
                    
    	            // Succeeded here means countOfProfiles is above zero, which happens only after
    	            // an accepted long-string exchange. A power-up reply alone does not turn this
    	            // filter on.
    	            if (shuttleChannel != 0x30) {
    	            	if (countOfProfiles > 0) 
    	            		if (this.isSupportCommands) {
    							continue;
    						}
    				}
                    
                    // Restarts the timer, so each profile's elapsed time is measured from here.
                    beginTime = Common.getCurrentTime();

                    if (config != null)
                        config.setPreambleFactor((short) 2);

                    // Sent only with commands and only when the rate differs from the previous
                    // profile's; two 9600 profiles in a row skip it the second time.
                    if (this.isSupportCommands && nPreBaudRate != baudRate)
                        trySetBaudrate(config);
                    else {
                    	Log.i(LOG_TAG, "setBaudRate command skipped");
                    }

                    		try {

	                			// try to search the powerup string
	                			// first as input direction 1, second as input
	                			// direction 0
	            	             if (!isSupportCommands) {
	            	                // Without commands the waveform is tied to this profile's
	            	                // index before the power-up command; with commands that
	            	                // happens before the long-string command.
	            	                WaveformAnalyze.setProfileIndex(indexCurrent);
	            	             }
	            	             int bFoundPowerupString = 0;
	                			// The loop stops at the first direction that answers, and once a
	                			// direction is known, later profiles try only that one. Each
	                			// direction that gets no reply adds one entry to failedTime, so
	                			// one profile can add two.
	                			for (
	                				short inputDirection = 1; 
	                				(inputDirection >= 0) && (!this.askedToBeStopped()) && ( 0 == bFoundPowerupString); 
	                				--inputDirection) 
	                			{
	                				if(inWavDirection >=0 &&inWavDirection != inputDirection)
	                        		{
	                        			Log.i(LOG_TAG, "inWaveDirection skipped: " + inputDirection);
	                        			continue;
	                        		}
	                        		
	                				Log.i(LOG_TAG, "Trying with input wave direction: " + inputDirection);
	                				config.setInputWaveDirection(inputDirection);
	
	                				myStructConfigParameters.setWaveDirection(inputDirection);
		                            
	                                myUniMagReaderHelper.AutoConfigSetParameters(config);
	                    			bReturnedCommand = false;
	                    			myUniMagReaderHelper.setAutoConfigMsgReceiver(this);

	                    			if(this.askedToBeStopped())
	                    				break;
	                    			
	                    			myUniMagReaderHelper.sendCommandGetPowerupString4AutoConfig();

	                    			Log.d("***~~~***", "***=== Geting power up string command");
                            	     synchronized (sendCmdGetPowerStringMutex) 
                            	     {
                        				// A stop or interrupt leaves the loop with
                        				// bFoundPowerupString still 0, so the profile is abandoned
                        				// below.
                        				if ( false == mutexWaitProcess(sendCmdGetPowerStringMutex)) {
                        					break;
                        				}
                        				stopEveryThing();
                        			}
	                                Log.d("***~~~***", "***===  command end");

                        			// Power-up replies reach this point without passing
                        			// checkFormat; the "IDT" prefix test below is what judges
                        			// them.
                        			if (!bReturnedCommand) 
                        			{
                        				Log.d("***~~~***",
                        						"***=== failed to get powerup string, continue");
                        				CommUtil.WriteLogIntoFile("failed to get powerup string, continue - ");
                    	                timeElapsed = Common.getTimeLastMs(beginTime);
                    					failedTime.add(new long[]{timeElapsed});
                        				
                        				continue;
                        			}
                        			else
                        			{
                        				bFoundPowerupString = 1;
                        				inWavDirection = inputDirection;
                        				Log.i(LOG_TAG, "Found input wave direction: " + inputDirection);
                        			}
	
	                			}
	                			
                				if(0 == bFoundPowerupString )
                				{
                					continue;
                				}

                			Log.d("***~~~***", "***=== Get the powerup string, now checking the format...");

                		    String buffer = Common.getHexStringFromBytes(commandResult);
                			Log.w(LOG_TAG, "Get Power up string result : [" + buffer + "]");
                            CommUtil.WriteLogIntoFile("Get Powerup String: [" + new String(commandResult) + "]");

                            if(this.askedToBeStopped())
                			{
                				break;
                			}
                			String newString = null;
                			newString = new String(commandResult);
          			        
                			// A reply that does not start with "IDT" ends this profile without
                			// recording a failure time.
                			if (newString .startsWith("IDT"))
                			{
                				// Okay to get powerup string
                                CommUtil.WriteLogIntoFile("Get Power up string okay. Begin to get long string."); 
                				        				
                				boolean getSucceeded = false;
                                if(isSupportCommands)
                				{     
                					// Tries output direction 1 then 0 until a long-string exchange
                					// succeeds. A direction found once is the only one tried for
                					// later profiles.
                					for (short outputDirection = 1; 
                    					 (outputDirection >= 0) && (!this.askedToBeStopped()) && (false == getSucceeded); 
                    					 --outputDirection) 
                					{
                                    	if(outWavDirection >= 0 && outWavDirection != outputDirection)
                                    	{
                                    		Log.i(LOG_TAG, "outWaveDirection skipped: " + outputDirection);
                                    		continue;
                                    	}
                    				    config.setOutputWaveDirection(outputDirection);

                    				    myStructConfigParameters.setDirectionOutputWave(outputDirection);
                    					
                        				Log.w(LOG_TAG, "Testing out wave direction: ["
                								+ outputDirection + "]");
                        				CommUtil.WriteLogIntoFile("Testing out wave direction: ["
                								+ outputDirection + "]");

                        				WaveformAnalyze.setProfileIndex(indexCurrent);

	                        			myUniMagReaderHelper.AutoConfigSetParameters(config);
	                                	bReturnedCommand = false;
	                        			myUniMagReaderHelper.setAutoConfigMsgReceiver(this);
	                                    
	                                    if (askedToBeStopped())
	                                        break;
	                                    
	                                    myUniMagReaderHelper.sendCommandGetLongString4AutoConfig();

	                            	     Log.d("***~~~***", "***=== Get long string command");

	                            	     synchronized (sendCmdGetLongStringMutex) {
	                        					if ( false == mutexWaitProcess(sendCmdGetLongStringMutex)) {
	                        						break;
	                        					}
	                        					stopEveryThing();
	                        				}
	                                     Log.d("***~~~***", "***===  command end");

	                        			// A long-string reply that fails checkFormat never sets
	                        			// bReturnedCommand, so here it looks the same as a
	                        			// timeout. The captured waveform is dropped before the
	                        			// next direction is tried.
	                        			if (!bReturnedCommand) {
	                        				WaveformAnalyze.clearWaveform();
	                        				Log.d("***~~~***", "***=== Incorrect long string Format, continue");
	                        				CommUtil.WriteLogIntoFile("Incorrect long string Format - ");
	                        				continue;
	                        			}
	                        			else
	                        			{
                        					// The direction is kept as soon as any long-string
                        					// reply is accepted, even if the settings step that
                        					// follows fails.
                        					outWavDirection = outputDirection;
                        					// A first byte of 0x15 is the other long-string reply
                        					// checkFormat accepts. Such a reader must also answer
                        					// a settings command before the profile counts.
                        					if (commandResult[0] == 0x15)
                        					{
	                        					Log.i(LOG_TAG, "Reader with older firmware detected.");
	                        					CommUtil.WriteLogIntoFile("Reader with older firmware detected.");
	                        					
	                                            // The long-string waveform is cleared and the
	                                            // profile index set again before the settings
	                                            // command is sent.
	                                            WaveformAnalyze.clearWaveform();
	                                            WaveformAnalyze.setProfileIndex(indexCurrent);
	 										    bReturnedCommand = false;
                                    			myUniMagReaderHelper.sendCommandGetSetting4AutoConfig();

												Log.d("***~~~***", "***=== Get settings command");

												// Unlike the continue below, a stop or interrupt
												// here leaves the output-direction loop.
												synchronized (sendCmdGetSettingsMutex) {
                        							if ( false == mutexWaitProcess(sendCmdGetSettingsMutex)) {
                        								break;
                            						}
                        							stopEveryThing();
                        						}
                                             Log.d("***~~~***", "***===  command end");

												if (!bReturnedCommand) {
	                        						WaveformAnalyze.clearWaveform();
	                        						Log.d("***~~~***", "***=== Incorrect settings Format, continue");
	                        						CommUtil.WriteLogIntoFile("Incorrect settings Format - ");
	                        						continue;
	                        					}
                        					}
 										
	                        				// Get long string okay
	                                        countOfProfiles++;
	                                        // On this path both counters rise only here.
	                                        // countOfProfiles, raised just above, is what later
	                                        // switches on the shuttle-channel filter.
	                                        countSucceededProfiles++;
	                                        
	                                        WaveformAnalyze.setProfileName(myStructConfigParameters.getModelNumber());
	                                        WaveformAnalyze.setStructConfigParameters(myStructConfigParameters);
	                                        double dbResult = WaveformAnalyze.analyzeWaveform();

        			                    	Log.d("***~~~***", "***********************************");        			                	
	        				                Log .d("***~~~***", "***=== Current Found long string / settings result");
	        				                Log.w(LOG_TAG, "Long string / settings data - [" + new String(Common.getHexStringFromBytes(commandResult)) + "]");
	                                        CommUtil.WriteLogIntoFile("Found long string / Settings result - [" + new String(Common.getHexStringFromBytes(commandResult)) + "]");
	
	                                        Log.d("***~~~***", "****** Okay for " + myStructConfigParameters.getModelNumber() + " PROFILE" + ", " + "(" + indexOfProfileTried + "/"
                						+ totalCount + ")" + "********");
	                                        Log.d("***~~~***", "****** Analyze result = " + Common.getDoubleValue(dbResult) + "********");
	                                        
	                                        CommUtil.WriteLogIntoFile("****** Okay for " + myStructConfigParameters.getModelNumber() + " PROFILE" + ", " + "(" + indexOfProfileTried + "/"
                						+ totalCount + ")" + "********");
	                                        CommUtil.WriteLogIntoFile("****** Analyze result = " + Common.getDoubleValue(dbResult) + "********");
                						
	                                        
						                	// Lower scores are better; setCurrentBestProfile
						                	// accepts only scores in [0, 1).
						                	if(setCurrentBestProfile(myStructConfigParameters.getModelNumber(), dbResult, myStructConfigParameters ))
						                	{
					                			Log.d("***~~~***", "new best profile found ("+  myStructConfigParameters.getModelNumber() + ") with result value: " 
					                										+ Common.getDoubleValue(dbResult));
						                	}
	                                        client.reportProgress(getCurrentExecutionPercent(),dbResult,myStructConfigParameters.getModelNumber());
	                                        
	                                        // A non-null choice ends the whole search at once.
	                                        // That profile is rebuilt from its stored parameters,
	                                        // saved and reported, and the method returns without
	                                        // the final selection.
	                                        WaveformAnalyze.WaveformAnalyzeResult chooseTemp = WaveformAnalyze.chooseOneBestRapidly();
	                                        if (chooseTemp != null) {
	                                            CommUtil.WriteLogIntoFile("********** CHOOSED ONE BEST FROM 3 RESULTS**********");
	                                    		List<WaveformAnalyze.WaveformAnalyzeResult> queueAnalyzeResult = WaveformAnalyze.getqueueAnalyzeResult();
	                                    		
                                    			WriteWaveformAnalyzeResultsInfo(queueAnalyzeResult);

	                                    		Log.d("***~~~***", "********** CHOOSED ONE BEST FROM 3 RESULTS**********");

	                                            Log.d("***~~~***", "**** Index of Profile = " + chooseTemp.indexOfProfile + " ***");
	                                            Log.d("***~~~***", "**** Analyze result = " + Common.getDoubleValue(chooseTemp.resultOfAnalyze) + " ***");
	                                            Log.d("***~~~***", "**** Profile Name = " + chooseTemp.strProfileName + " ***");
	
	                                            config = null;
	                                    		config = CommUtil.getConfigParameterFromStruct(manufacturer,
	                            						 chooseTemp.strProfileName,
	                            						 chooseTemp.structConfigParameters);
	                                    		// A failed save is only logged; the config is still
	                                    		// reported.
	                                    		try {
	                            					ConfigFileUtil.saveConfigToFile(context, config);
	                            				} catch (IOException e) {
	                                                Log.d("***~~~***", "***=== saveConfigToFile:" + e.toString());
	                                    		}
	                                    		
	                                            Log.d("***~~~***", "***=== reportConfig");
	                            				client.reportConfig(config, false);
	
	                                    		CommUtil.closeLogFile();
	                                    		return;
	                                        }
	                                        
	                                        long timeTemp = Common.getTimeLastMs(beginTime);
	                                        SucceededTime.add(new long[]{timeTemp});
	                                        getSucceeded = true;
                					}
                				}
                					// A profile whose long-string exchange failed on every
                					// direction it tried records one failure time.
                					if (!getSucceeded) {
                						timeElapsed = Common.getTimeLastMs(beginTime);
                						failedTime.add(new long[]{timeElapsed});
                					}
                				}
                				else
                				{
                		    	    // Okay to get powerup string without command support
                                    countSucceededProfiles++;
                					
			                    	// Without commands, the power-up reply alone counts as
			                    	// success, and the waveform is scored with no long-string
			                    	// exchange.
			                    	Log.d("***~~~***", "***=== Search the profile okay without support commands.");
			                        CommUtil.WriteLogIntoFile("search the profile okay without support commands."); 

			                		Log.d("***~~~***", "***=== WriteLogIntoFile");
                                    WaveformAnalyze.setProfileName(myStructConfigParameters.getModelNumber());
                                    WaveformAnalyze.setStructConfigParameters(myStructConfigParameters);
                                    double dbResult = WaveformAnalyze.analyzeWaveform();

                                    Log.d("***~~~***", "****** Okay for " + myStructConfigParameters.getModelNumber() + " PROFILE" + ", " + "(" + indexOfProfileTried + "/"
        									+ totalCount + ")" + "********");
                                    Log.d("***~~~***", "****** Analyze result = " + Common.getDoubleValue(dbResult) + "********");
                                    
                                    CommUtil.WriteLogIntoFile("****** Okay for " + myStructConfigParameters.getModelNumber() + " PROFILE" + ", " + "(" + indexOfProfileTried + "/"
        									+ totalCount + ")" + "********");
                                    CommUtil.WriteLogIntoFile("****** Analyze result = " + Common.getDoubleValue(dbResult) + "********");
                                    
                                    if (myStructConfigParameters.getUseVoiceRecognition() == 1) {
                                        CommUtil.WriteLogIntoFile("****** PROFILE With Voice Recognition******"); 
                                    }
                                    
                                    if(setCurrentBestProfile(myStructConfigParameters.getModelNumber(), dbResult, myStructConfigParameters ))
				                	{
			                			Log.d("***~~~***", "new best profile found ("+  myStructConfigParameters.getModelNumber() + ") with result value: " 
			                										+ Common.getDoubleValue(dbResult));
				                	}
                                    
                                    client.reportProgress(getCurrentExecutionPercent(),dbResult,myStructConfigParameters.getModelNumber());
                                    long timeTemp = Common.getTimeLastMs(beginTime);
                                    SucceededTime.add(new long[]{timeTemp});
                                    
                                    WaveformAnalyze.WaveformAnalyzeResult chooseTemp = WaveformAnalyze.chooseOneBestRapidly();
                                    if (chooseTemp != null) {
                                        Log.d("***~~~***", "********** CHOOSED ONE BEST RAPIDLY**********");
                                        Log.d("***~~~***", "**** Index of Profile = " + chooseTemp.indexOfProfile + " ***");
                                        Log.d("***~~~***", "**** Analyze result = " + Common.getDoubleValue(chooseTemp.resultOfAnalyze) + " ***");
                                        Log.d("***~~~***", "**** Profile Name = " + chooseTemp.strProfileName + " ***");
                                        
                                        CommUtil.WriteLogIntoFile("********** CHOOSED ONE BEST RAPIDLY**********");
                        	    		List<WaveformAnalyze.WaveformAnalyzeResult> queueAnalyzeResult = WaveformAnalyze.getqueueAnalyzeResult();
                        	    		
                            			WriteWaveformAnalyzeResultsInfo(queueAnalyzeResult);
                						
                                        config = CommUtil.getConfigParameterFromStruct(manufacturer, chooseTemp.strProfileName, chooseTemp.structConfigParameters);
                                        
                						try {
                							ConfigFileUtil.saveConfigToFile(context, config);
                						} catch (IOException e) {
                                            Log.d("***~~~***", "***=== saveConfigToFile:" + e.toString());
                						}
                						
                                        Log.d("***~~~***", "***=== reportConfig");
                						client.reportConfig(config, false);

                						CommUtil.closeLogFile();
	                					return;
                                    }
                                    
                				}
                		    }
                			}
	                		catch (Exception e) {
	                    		// An exception for one profile is logged, the still-playing audio
	                    		// flag is set to true, and the loop goes on to the next profile.
	                    		AudioControl.setStillPlayingAudio(true);
	                    		Log.d(LOG_TAG, e.getMessage());
	                		}
                        
                }
                else
                {
                	// Profiles whose frequency pair checkFrequencySupported rejects are logged and
                	// skipped.
                	Log.i(LOG_TAG, "checkFrequencySupported , continue, skipped output/input freq: "
                			 + myStructConfigParameters.getFrequenceOutput() + "/" 
                			 + myStructConfigParameters.getFrequenceInput());
                	CommUtil.WriteLogIntoFile("** checkFrequencySupported , continue, skipped output/input freq: "
                			 + myStructConfigParameters.getFrequenceOutput() + "/" 
                			 + myStructConfigParameters.getFrequenceInput());
                }
            } 
        }

		// if program was asked to exit
		if (askedToBeStopped()) {
			return;
		}

		// chooseOneBest picks among all scored results. A null choice falls back to the lowest
		// score kept by setCurrentBestProfile.
		WaveformAnalyze.WaveformAnalyzeResult choosedOneResult = WaveformAnalyze.chooseOneBest();
		if (choosedOneResult != null) 
		{
		    CommUtil.WriteCleanLogIntoFile("********** TO CHOOSED ONE BEST FROM PROFILES **********"); 
		    
            Log .d("***~~~***", "**********CHOOSED ONE BEST**********");
            Log.d("***~~~***", "**** Index of Profile = " + choosedOneResult.indexOfProfile + " ***");
            Log.d("***~~~***", "**** Analyze result = " + choosedOneResult.resultOfAnalyze + " ***");
            Log.d("***~~~***", "**** Profile Name = " + choosedOneResult.strProfileName + " ***");
          
            List<WaveformAnalyze.WaveformAnalyzeResult> queueAnalyzeResult = WaveformAnalyze.getqueueAnalyzeResult();
            
            WriteWaveformAnalyzeResultsInfo(queueAnalyzeResult);
            
			CommUtil.WriteCleanLogIntoFile("********** CHOOSED ONE BEST, <"
					 + choosedOneResult.strProfileName + "> be selected"
					 + "**********");
			
			ConfigParameter config = CommUtil.getConfigParameterFromStruct(
					manufacturer, choosedOneResult.strProfileName,
					choosedOneResult.structConfigParameters);

            Log .d("***~~~***", "***=== reportConfig, input Freq=" + config.getInputFrequency());
            Log .d("***~~~***", "***=== reportConfig, input baud rate=" + config.getBaudRate());
            Log .d("***~~~***", "***=== reportConfig, buffersize=" + config.getReadBufferSize());

            CommUtil.WriteLogIntoFile("___________To Connect___________");
            CommUtil.WriteLogIntoFile("***=== reportConfig, input Freq=" + config.getInputFrequency());
            CommUtil.WriteLogIntoFile("***=== reportConfig, input baud rate=" + config.getBaudRate());
            CommUtil.WriteLogIntoFile("***=== reportConfig, buffersize=" + config.getReadBufferSize());
            CommUtil.WriteCleanLogIntoFile("Time cost info on " + model);
			// Example: 12 profiles reached, 4 scored and 5 failure times recorded give 8 failed,
			// of which 8 - 5 = 3 are reported as skipped.
			int failureCount = countFailedProfiles - countSucceededProfiles; 
			if (failureCount - failedTime.size() > 0) 
			{
				CommUtil.WriteCleanLogIntoFile(failureCount
						+ " profiles failed, include " + (failureCount - failedTime.size())
						 + " skipped");
				CommUtil.WriteCleanLogIntoFile(failedTime.size()
						+ " profiles tried and failed," + "average time:"
						+ getAverageInfo(failedTime) + ",failedTime size=" + failedTime.size());
			} 
			else 
			{
				CommUtil.WriteCleanLogIntoFile(failureCount
						+ " profiles tried and failed," + "average time:"
						+ getAverageInfo(failedTime) + ",failedTime size=" + failedTime.size());
			}
			CommUtil.WriteCleanLogIntoFile(countSucceededProfiles
					+ " profiles succeeded," + "average time:"
					+ getAverageInfo(SucceededTime)
					 + ",SucceededTime size=" + SucceededTime.size());
            try {
				ConfigFileUtil.saveConfigToFile(context, config);
			} catch (IOException e) {
                Log.d("***~~~***", "***=== saveConfigToFile:" + e.toString());
			}
            Log.d("***~~~***", "***=== reportConfig");
			client.reportConfig(config, false);

			CommUtil.closeLogFile();
			return;
 

		} else {
			// if program was asked to exit
			if (askedToBeStopped()) {
				return;
			}
			
			// Fallback when chooseOneBest gave no choice but some profile scored in [0, 1). Its
			// cloned parameters are reported under bestProfileName. A failed save here is not
			// caught, so run's catch reports null instead, unless a stop was requested.
			if(currentBestConfig != null)
			{
				ConfigParameter config = CommUtil.getConfigParameterFromStruct(
														manufacturer, bestProfileName,
														currentBestConfig);
				ConfigFileUtil.saveConfigToFile(context, config);
				
				Log.d("***~~~***", "End of search, best profile has been selected: " + bestProfileName + "(result: " + currentBestResult);

				client.reportConfig(config, false);
				
				return;
			}

            // Reached only when no profile scored; the client learns this as reportConfig(null,
            // false).
            if (!askedToBeStopped()) {
				client.reportConfig(null, false);
			}

			CommUtil.WriteCleanLogIntoFile("Time cost info on " + model);
			CommUtil.WriteCleanLogIntoFile("Totally " + countFailedProfiles
					+ " profiles failed," + "average time:"
					+ getAverageInfo(failedTime));

			CommUtil.WriteCleanLogIntoFile("===== Summary of No.3 stage"
					+ "profiles count =====");
			CommUtil.WriteCleanLogIntoFile(
					"***MainThread completes processing audio data***");
			CommUtil.closeLogFile();
			Log.d(LOG_TAG, "MainThread completes processing audio data");

		}

	}

	/**
	 * Averages the first element of each entry, in milliseconds, and shows the result in seconds.
	 * The sum is divided by the count as a long, so fractions of a millisecond are dropped: 1500
	 * and 2601 ms give 4101/2 = 2050, shown as "2.050000 s". An empty list gives an empty string.
	 */
	private String getAverageInfo(List<long[]> timeValue) {
		int length = timeValue.size();
		if (length <= 0) {
			return "";
		}
		long total = 0;
		for (int i = 0; i < length; i++) {
			long[] time = timeValue.get(i);
			total += time[0];
		}
		float timeInfo = total / length / 1000.0f;
		return String.format("%03f s", timeInfo);
	}

	/**
	 * Static, so both values outlive the instance. totalCount feeds the percentage, and
	 * indexOfProfileTried lets a later search resume after the last profile reached.
	 */
	private static int totalCount = 0;
	private static int indexOfProfileTried = 0;
    /**
     * Call this before a new search to try every profile again from the first.
     */
    public static void resetProfileTriedIndex() {
        indexOfProfileTried = 0;
	}
	
	/**
	 * Per-instance clone of the parameters of the lowest-scoring profile; it stays null until a
	 * score in [0, 1) is recorded.
	 */
	private StructConfigParameters currentBestConfig; 
	/**
	 * Static, but set back to 1.0 at the start of each search: the bar a first result must fall
	 * below.
	 */
	static private double currentBestResult = 1.0;
	/**
	 * Name that goes with currentBestConfig; it is reset to empty at the start of each search.
	 */
	static private String bestProfileName = "";

	/**
	 * Wakes the set-baud-rate, power-up and long-string waits, but not the settings wait. A wake
	 * inside mutexWaitProcess only counts as one of its eight waits, so the stop flag checked
	 * there is what actually ends the search.
	 */
	public void notifyAllMutex() {
		synchronized (sendCmdSetBaudrateMutex) {
			sendCmdSetBaudrateMutex.notifyAll();
		}

		synchronized (sendCmdGetPowerStringMutex) {
			sendCmdGetPowerStringMutex.notifyAll();
		}

		synchronized (sendCmdGetLongStringMutex) {
			sendCmdGetLongStringMutex.notifyAll();
		}
	}

	/**
	 * Called from another thread. It cancels the baud-rate command, wakes the command waits and
	 * sets the stop flag. It then wakes the waits again so that a wait begun before the flag was
	 * set sees it, and waits up to 3 s for the search thread to notice. It returns after that
	 * whether or not the search has ended.
	 */
	public void safeStop() {
		
		stopEveryThing();
		
		notifyAllMutex();
		
		Log.d("***---***", "safe stop the auto config thread");
        synchronized (stopConfigMutex) {
        	// Set under stopConfigMutex, the same lock askedToBeStopped() takes to read it.
        	askedToBeStopped = true;
		}
        
        
        AudioControl.setStillPlayingAudio(false);

		Log.d("***--1--***", "sendCmdSetBaudrateMutex.notifyAll()");
		synchronized (sendCmdSetBaudrateMutex) {
			try {
				sendCmdSetBaudrateMutex.notifyAll();
			} catch (Exception e) {
			}
		}
		Log.d("***--2--***", "sendCmdGetPowerStringMutex.notifyAll()");
		synchronized (sendCmdGetPowerStringMutex) {
			try {
				sendCmdGetPowerStringMutex.notifyAll();
			} catch (Exception e) {
			}
		}

		Log.d("***--3--***", "sendCmdGetSettingMutex.notifyAll()");
		synchronized (sendCmdGetLongStringMutex) {
			try {
				sendCmdGetLongStringMutex.notifyAll();
			} catch (Exception e) {
			}
		}

		Log.d("***--4--***", "stopConfigMutex.wait()");
		// The search thread notifies this monitor each time askedToBeStopped() finds the flag set,
		// which ends this wait early; otherwise it times out after 3 s. Because wait releases the
		// lock, the search thread can take it to notify.
		synchronized (stopConfigMutex) {
            if (askedToBeStopped) {
                try {
                    stopConfigMutex.wait(3000); // Wait up to 3s
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
		}
		Log.d("***--5--***", "stopConfigMutex.wait() finished.");

		if (commandExecutor != null) {
			commandExecutor.stop();
		}

        // Wakes anything waiting on the play and record locks.
        if (playMutex != null) {
            synchronized (playMutex) {
                playMutex.notifyAll();
    		}
    	}

        if (recordMutex != null) {
        	synchronized (recordMutex) {
        		recordMutex.notifyAll();
    		}
        }
        
        Log.d("***---***", "okay to stop the auto config thread");
	}

	
	/**
	 * Besides reading the flag, it notifies stopConfigMutex when the flag is set. That is how
	 * safeStop learns that the search thread has seen the stop.
	 */
	private boolean askedToBeStopped() {
		synchronized (stopConfigMutex) {
		  if (askedToBeStopped) {
			  stopConfigMutex.notifyAll();
		  	}
		}
        return askedToBeStopped;
    }
	
	public static String getManufacturer() {
		return manufacturer;
	}

	public static String getModel() {
		return model;
	}

	static {

		// Reads Build.MANUFACTURER and Build.MODEL by reflection. Both fields are static, so the
		// Build instance passed to get is ignored. On any of the caught exceptions, the defaults
		// above remain.
		Class<Build> build_class = Build.class;
		Field field = null;
		try {
			field = build_class.getField("MANUFACTURER");
			manufacturer = (String) field.get(new Build());
			field = build_class.getField("MODEL");
			model = (String) field.get(new Build());
		} catch (SecurityException e1) {
			e1.printStackTrace();
		} catch (NoSuchFieldException e1) {
			e1.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs on the thread that delivers reader messages. Long-string and settings replies must pass
	 * checkFormat; a rejected one returns without setting the flag or notifying, so the waiting
	 * search treats it as no reply. Power-up and baud-rate replies are accepted as they come. The
	 * data is copied so commandResult does not share the caller's array.
	 */
	@Override
	public void onReceiveMsgCommandResult(int commandID, byte[] data) {
		Log.d("***~~~***", "Auto Config => onReceiveMsgCommandResult: "
				+ Common.getHexStringFromBytes(data));

		if (cmdGetLongString == commandID) // get long string
		{
			// check the format of return value
			if (!checkFormat(commandID, data)) {
				return;
			}
			
			this.bReturnedCommand = true;
			
			this.commandResult = new byte[data.length];
			
			System.arraycopy(data, 0, commandResult, 0, data.length);
			
			if (sendCmdGetLongStringMutex != null) {
				synchronized (sendCmdGetLongStringMutex) {
					Log.d("***~~~***", "Auto Config => sendCmdGetLongStringMutex.notifyAll, command okay");
					sendCmdGetLongStringMutex.notifyAll();
				}
			}
		}
		else if (cmdGetSettings == commandID) // get settings
		{
			if (!checkFormat(commandID, data)) {
				return;
			}
			this.bReturnedCommand = true;
			
			this.commandResult = new byte[data.length];
			
			System.arraycopy(data, 0, commandResult, 0, data.length);
			
			if (sendCmdGetSettingsMutex != null) {
				synchronized (sendCmdGetSettingsMutex) {
					Log.d("***~~~***", "Auto Config => sendCmdGetSettingsMutex.notifyAll, command okay");
					sendCmdGetSettingsMutex.notifyAll();
				}
			}
		}
		else if (cmdGetPowerupString == commandID) // get power up string
		{
			this.bReturnedCommand = true;
			
			this.commandResult = new byte[data.length];
			
			System.arraycopy(data, 0, commandResult, 0, data.length);
			
			if (sendCmdGetPowerStringMutex != null) {
				synchronized (sendCmdGetPowerStringMutex) {
					Log.d("***~~~***", "Auto Config => sendCmdGetLongStringMutex.notifyAll, command okay");
					sendCmdGetPowerStringMutex.notifyAll();
				}
			}
		}
		else if (cmdSetBaudRate == commandID) // set baud rate
		{
			this.bReturnedCommand = true;
			
			this.commandResult = new byte[data.length];
			
			System.arraycopy(data, 0, commandResult, 0, data.length);

			if (sendCmdSetBaudrateMutex != null) {
				synchronized (sendCmdSetBaudrateMutex) {
					Log.d("***~~~***", "Auto Config => sendCmdSetBaudrateMutex.notifyAll, command okay");
					sendCmdSetBaudrateMutex.notifyAll();
				}
			}
		}
	}

	/**
	 * Clears the flag for any command ID, then wakes the wait for the matching command. An unknown
	 * ID only clears the flag.
	 */
	@Override
	public void onReceiveMsgTimeout(int commandID, String message) {
		this.bReturnedCommand = false;
		if (cmdGetLongString == commandID) // get long string
		{
			if (sendCmdGetLongStringMutex != null) {
				synchronized (sendCmdGetLongStringMutex) {
					Log.d("***~~~***", "Auto Config => sendCmdGetLongStringMutex.notifyAll, timeout");
					sendCmdGetLongStringMutex.notifyAll();
				}
			}
		}
		else if (cmdGetSettings == commandID) // get settings
		{
			if (sendCmdGetSettingsMutex != null) {
				synchronized (sendCmdGetSettingsMutex) {
					Log.d("***~~~***", "Auto Config => sendCmdGetSettingsMutex.notifyAll, timeout");
					sendCmdGetSettingsMutex.notifyAll();
				}
			}
		}
		else if (cmdGetPowerupString == commandID) // get power up string
		{
			if (sendCmdGetPowerStringMutex != null) {
				synchronized (sendCmdGetPowerStringMutex) {
					Log.d("***~~~***", "Auto Config => sendCmdGetPowerStringMutex.notifyAll, timeout");
					sendCmdGetPowerStringMutex.notifyAll();
				}
			}
		}
		else if (cmdSetBaudRate == commandID) // set baud rate
		{
			if (sendCmdSetBaudrateMutex != null) {
				synchronized (sendCmdSetBaudrateMutex) {
					Log.d("***~~~***", "Auto Config => sendCmdSetBaudrateMutex.notifyAll, timeout");
					sendCmdSetBaudrateMutex.notifyAll();
				}
			}
		}
	}

	/**
	 * Reply rules. For cmdGetLongString, the reply must match the expected long string exactly or
	 * start with 0x15. For cmdGetSettings, it needs more than 4 bytes, starting 0x06 0x02, with 0x03
	 * second to last. For cmdSetBaudRate, it needs a first byte of 0x06. Unknown IDs are rejected.
	 */
	private boolean checkFormat(int commandID, byte[] data) {
		// Long string: x06x02ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvx03x0d
		String longStringResponse = "06024142434445464748494a4b4c4d4e4f505152535455565758595a6162636465666768696a6b6c6d6e6f70717273747576030d";
		
		if (cmdGetLongString == commandID) {
			// The whole reply is compared as a hex string with the constant above, so any extra or
			// missing byte fails the match.
			if (Common.getHexStringFromBytes(data).equals (longStringResponse)) {
				Log.i(LOG_TAG, "Long string response format is correct");
				return true;
			}else if (data[0] == (byte)21) {
				// 0x15
				Log.i(LOG_TAG, "Long string response is 15");
				return true;
			}
		} else if (cmdGetSettings == commandID) {
			// The length test comes first so the index reads stay in range. Example: a five-byte
			// reply 06 02 xx 03 yy passes.
			if(data.length > 4 && data[0] == (byte) 0x06 && data[1] == (byte) 0x02 && data[data.length-2] == (byte) 0x03) {
				Log.i(LOG_TAG, "Get Settings response format is correct");
				return true;
			}
		} else if (cmdGetPowerupString == commandID) {
			if (data.length > 3 && Common.getHexStringFromBytes(data).startsWith("IDT")) {
				Log.i(LOG_TAG, "Get Powerup String response format is correct");
				return true;
			}
		} else if (cmdSetBaudRate == commandID) {
			// x06
			if (data.length > 0 && data[0] == (byte) 0x06) {
				Log.i(LOG_TAG, "Set baud rate response format is correct");
				return true;
			}
		}
		

		return false;
	}
	

	/**
	 * Returns the percent of profiles reached, clamped to between 1 and 99 whenever totalCount is
	 * set. Example: 3 of 40 gives 300/40 = 7, and 1 of 200 gives 0, raised to 1. 40 of 40 gives
	 * 100, lowered to 99. With totalCount 0 it returns 0.
	 */
	private int getCurrentExecutionPercent() {
		int nValue = 0;
		if (totalCount != 0) {
			nValue = (indexOfProfileTried * 100) / totalCount;
			if(nValue == 0)
				nValue = 1;
			else if(nValue >= 100)
			{
				// if execution on the last profile is finished , then the percent is 99%
				nValue = 99;
			}
		}
		return nValue;
	}
	
	/**
	 * Keeps the lowest score in [0, 1), and a tie keeps the earlier profile because the test is
	 * strict. Example: 0.42 is kept, then 0.30 replaces it, then another 0.30 does not. The
	 * parameters are cloned so later direction changes to the caller's object do not alter the
	 * kept copy.
	 */
	private boolean setCurrentBestProfile(String strProfileName, double dbResult, StructConfigParameters structConfigparameters)
	{
		// -1 is no score: the capture could not be analyzed
		if(dbResult >= 1.0 || dbResult < 0)
		{
			return false; 
		}
		
		if(dbResult < currentBestResult)
		{
			currentBestResult = dbResult;
			currentBestConfig = structConfigparameters.clone();
			bestProfileName = strProfileName;
			return true;
		}
		
		return false;
	}
}
