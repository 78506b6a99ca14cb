/*
 * Builds reader commands and sends them, coordinating three helpers: CommandManageHelper sends,
 * DataRetrieve listens and TimerManageAll watches for a timeout. Each sendCommand method sets the
 * shared static StateMachine fields (commandRequireType, commandID), stores a hex string in
 * _strCommandData, and hands off to a common sender. That sender normally starts retrieval first,
 * may pause, sends, then starts a timer. The reverse-order variants send first, wait 10 ms, then
 * start retrieval. A nonzero StateMachine.commandID marks a pending command, and
 * cancelSendCommand, continuePowerup and the stop methods reset it to zero. setReaderHelper must
 * run before any connect or send, because mReaderHelper is dereferenced without a null check.
 */
package IDTech.MSR.uniMag;

import IDTech.MSR.XMLManager.StructConfigParameters;

import android.content.Context;

public class CommandManage {
	/**
	 * The fields start as null, so each helper is created exactly once here. The timer manager
	 * gets this instance and the callback. mReaderHelper stays null until setReaderHelper is
	 * called.
	 */
	public CommandManage(uniMagReaderMsg _callback, Context ctx) {
		if (_myCmdHelper == null) {
			_myCmdHelper = new CommandManageHelper(ctx);
		}
		if (_myDataRetrieve == null) {
			_myDataRetrieve = new DataRetrieve(ctx);
		}
		if (_myTimerManage == null) {
			_myTimerManage = new TimerManageAll(this, _callback);
		}
	}

	/**
	 * The same helper object is shared with the command helper, so both see the same configuration
	 * and device info.
	 */
	public void setReaderHelper(uniMagReaderHelper _readerHelper) {
		this.mReaderHelper = _readerHelper;
		_myCmdHelper.setReaderHelper(mReaderHelper);
	}

	public uniMagReaderHelper getReaderHelper() {
		return mReaderHelper;
	}

	/**
	 * Headset plug events go only to the timer manager. Nothing is done if it is absent.
	 */
	public void msgHeadsetPlugIn() {
		if (_myTimerManage != null)
			_myTimerManage.msgHeadsetPlugIn();
	}

	public void msgHeadsetPlugOut() {
		if (_myTimerManage != null)
			_myTimerManage.msgHeadsetPlugOut();
	}

	/**
	 * Resets the connection state before connecting: connectedState false, commandID 1 and
	 * uniMagUnit 0. commandRequireType ends at 1 because the second assignment replaces the 5.
	 */
	public void connectUnimag(boolean enableTimer) {
		StateMachine.connectedState = false;
		StateMachine.commandRequireType = 5;
		StateMachine.commandRequireType = 1;
		StateMachine.commandID = 1;
		StateMachine.uniMagUnit = 0;

		// With command-to-connect enabled, a baud-rate command is sent and that sender starts its
		// own two-try timer. Otherwise the string "0000" is sent with no sender timer.
		if (mReaderHelper.isCommandToConnectEnabled()) {
			// On the Droid Razr the command is sent before data retrieval starts
			if (mReaderHelper.getInfoModel().compareToIgnoreCase(
					"droidrazr") == 0) {
				sendCommandSetBaudRateReverseOrder(enableTimer);
			} else {
				sendCommandSetBaudRate(enableTimer);
			}
		} else {
			// Because commandID is 1 at this point, sendCommandByString sleeps 700 ms before
			// sending even when forced headset plug is off.
			_strCommandData = "0000";
			if (mReaderHelper.getInfoModel().compareToIgnoreCase(
					"droidrazr") == 0) {
				sendCommandByStringReverseOrder(false);
			} else {
				sendCommandByString(false);
			}
			// Only this path starts a timer here, not the send above; the baud-rate senders above
			// start their own when enableTimer is true.
			if (enableTimer) {
				_myTimerManage.startTimerCheck(1);
			}
		}
		// The media volume is adjusted after the send and timer setup on every path.
		mReaderHelper.toAdjustMediaVolume();
	}

	public void setConnected() {
		mReaderHelper.setConnected();
	}

	/**
	 * Passing true leaves the running timer untouched, so it can still fire after sending and
	 * retrieval stop.
	 */
	public void cancelConnectUnimag(boolean bKeepTimer) {
		if (!bKeepTimer) {
			cancelTimer();
		}
		_myDataRetrieve.cancelRetrieveData();
		_myCmdHelper.cancelSendCommand();
	}

	/**
	 * Sending always stops. Retrieval is kept only when forced, because testSwipeCard starts
	 * retrieval before calling this. Units 1, 0 and 2 or higher send the 2K power string. Other
	 * values send the 2_4K string only when forced.
	 */
	public void continuePowerup(boolean bForcePower) {
		_myCmdHelper.cancelSendCommand();
		if (!bForcePower) {
			_myDataRetrieve.cancelRetrieveData();
		}
		if (StateMachine.uniMagUnit == 1) {
			_myCmdHelper.send2KPowerByString();
		} else if (StateMachine.uniMagUnit < 2
				&& StateMachine.uniMagUnit != 0) {
			if (bForcePower) {
				_myCmdHelper.send2_4KPowerByString();
			}
		} else {
			_myCmdHelper.send2KPowerByString();
		}
		// Releases the busy marker, so callers that need a command ID must set it after this call.
		StateMachine.commandID = 0;
	}

	/**
	 * Retrieval starts before the send so the reply is not missed. With forced headset plug there
	 * is a 700 ms pause and a 4000 ms timer period. Otherwise the period is 3000 ms. In both cases
	 * the timer allows _mxTryTimes (2) tries.
	 */
	public void sendCommandSetBaudRate(boolean enableTimer) {
		mReaderHelper
				.ShowVerboseLogInto("CommandManager>>>>try connect by command",
						"sendCommandSetBaudRate");
		_strCommandData = "02534101";
		_myDataRetrieve.RetrieveData();
		if (mReaderHelper.getConfParams().getForceHeadsetPlug() == 1) {
			SleepHere();
		}
		StateMachine.setBaudRateState = false;
		StateMachine.commandRequireType = 2;
		StateMachine.commandID = 2;
		_myCmdHelper.sendCommandByString(_strCommandData);
		if (enableTimer) {
			_myTimerManage.setTimerName("SetBaudRate Timer");
			if (mReaderHelper.getConfParams().getForceHeadsetPlug() == 1) {
				_myTimerManage.startTimerCheck(_mxTryTimes, 4000);
			} else {
				_myTimerManage.startTimerCheck(_mxTryTimes, 3000);
			}
		}
	}

	/**
	 * Sends and arms the timer first, waits 10 ms, then starts retrieval. This variant never
	 * checks the forced headset plug setting.
	 */
	public void sendCommandSetBaudRateReverseOrder(boolean enableTimer) {
		mReaderHelper.ShowVerboseLogInto(
				"CommandManager>>>>try connect by command",
				"sendCommandSetBaudRateReverseOrder");
		_strCommandData = "02534101";
		StateMachine.setBaudRateState = false;
		StateMachine.commandRequireType = 2;
		StateMachine.commandID = 2;
		_myCmdHelper.sendCommandByString(_strCommandData);
		if (enableTimer) {
			_myTimerManage.startTimerCheck(_mxTryTimes, 3000);
		}
		try {
			Thread.sleep(10);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		_myDataRetrieve.RetrieveData();
	}

	/**
	 * Called at the start of most senders so a new command never overlaps a previous send or
	 * retrieval.
	 */
	public void cancelSendCommand() {
		StateMachine.commandID = 0;
		_myCmdHelper.cancelSendCommand();
		_myDataRetrieve.cancelRetrieveData();
	}

	/**
	 * The usual sender pattern: refuse if a command is pending or the unit is 1, cancel, set type
	 * and ID, then send. sendCommandByString(true) always starts a one-try 5000 ms timer, whatever
	 * enableTimer holds.
	 */
	public boolean sendCommandTurnOnTDES(boolean enableTimer) {
		if (!checkCommandAvailable())
			return false;
		cancelSendCommand();
		StateMachine.commandRequireType = 2;
		StateMachine.commandID = 3;
		_strCommandData = "02534C013103";
		sendCommandByString(true);
		return true;
	}

	public boolean sendCommandClearBuffer(boolean enableTimer) {
		if (!checkCommandAvailable())
			return false;
		cancelSendCommand();
		StateMachine.commandRequireType = 2;
		StateMachine.commandID = 22;
		_strCommandData = "0253D1313055555555555555555555555555555555555555555555555555555555555555555555555555555555555555555555556603";
		sendCommandByString(true);
		return true;
	}

	/**
	 * Skips the availability check and sends through the direction overload, which uses a 4000 ms
	 * timer named after the command ID.
	 */
	public boolean sendCommandSetBaudrateForAutoCfg(boolean enableTimer, int direction) {
		cancelSendCommand();
		StateMachine.commandRequireType = 2;
		StateMachine.commandID = 30;
		_strCommandData = "02534101";
		sendCommandByString(true, direction);
		return true;
	}

	public boolean sendCommandTurnOnAES(boolean enableTimer) {
		if (!checkCommandAvailable())
			return false;
		cancelSendCommand();
		StateMachine.commandRequireType = 2;
		StateMachine.commandID = 4;
		_strCommandData = "02534C013203";
		sendCommandByString(true);
		return true;
	}

	public boolean sendCommandGetVersion(boolean enableTimer) {
		if (!checkCommandAvailable())
			return false;
		cancelSendCommand();
		StateMachine.commandRequireType = 3;
		StateMachine.commandID = 6;
		_strCommandData = "02522203";
		sendCommandByString(true);
		return true;
	}

	public boolean sendCommandGetAttachedReaderType(boolean enableTimer) {
		if (!checkCommandAvailable())
			return false;
		cancelSendCommand();
		StateMachine.commandRequireType = 3;
		StateMachine.commandID = 25;
		_strCommandData = "";
		sendCommandByString(true);
		return true;
	}

	/**
	 * Has no availability check, so it cancels any pending command and proceeds even for unit 1.
	 */
	public boolean sendCommandGetSetting(boolean enableTimer) {
		cancelSendCommand();
		StateMachine.commandRequireType = 3;
		StateMachine.commandID = 7;
		_strCommandData = "02521f03";
		sendCommandByString(true);
		return true;
	}

	public boolean sendCommandGetLongString4AutoConfig(boolean enableTimer) {
		cancelSendCommand();
		StateMachine.commandRequireType = 3;
		StateMachine.commandID = 26;
		_strCommandData = "02522003";
		sendCommandByString(true);
		return true;
	}

	public boolean sendCommandGetSetting4AutoConfig(boolean enableTimer) {
		cancelSendCommand();
		StateMachine.commandRequireType = 3;
		StateMachine.commandID = 7;
		_strCommandData = "02521f03";
		sendCommandByString(true);
		return true;
	}

	public boolean sendCommandGetPowerupString(boolean enableTimer) {
		cancelSendCommand();
		StateMachine.commandRequireType = 3;
		StateMachine.commandID = 9;
		_strCommandData = "";
		sendCommandByString(true);
		return true;
	}

	/**
	 * Retrieval is restarted from scratch before the check. Units 0 and 1 send the 2_4K power
	 * string with type 5, and units of 2 or more send a command string with type 2. Negative units
	 * send nothing, yet the timer still starts with _mxTryTimes tries.
	 */
	public void sendCommandHealthCheck(boolean enableTimer) {
		cancelSendCommand();
		{
			_myDataRetrieve.cancelRetrieveData();
			_myDataRetrieve.RetrieveData();
		}
		if (mReaderHelper.getConfParams().getForceHeadsetPlug() == 1) {
			SleepHere();
		}

		if (StateMachine.uniMagUnit == 1
				|| StateMachine.uniMagUnit == 0) {
			StateMachine.commandRequireType = 5;
			StateMachine.commandID = 10;
			_myCmdHelper.send2_4KPowerByString();
		}
		if (StateMachine.uniMagUnit >= 2) {
			StateMachine.commandRequireType = 2;
			StateMachine.commandID = 10;
			_strCommandData = "02522203";
			_myCmdHelper.sendCommandByString(_strCommandData);
		}
		if (enableTimer) {
			_myTimerManage.startTimerCheck(_mxTryTimes);
		}
	}

	/**
	 * The caller's hex string is sent unchanged, with no availability check.
	 */
	public void sendCommandWithHexString(String strCommandHexString) {
		cancelSendCommand();
		StateMachine.commandRequireType = 2;
		StateMachine.commandID = 11;
		_strCommandData = strCommandHexString;
		sendCommandByString(true);
	}

	public boolean sendCommandSetDefaultAll() {
		if (!checkCommandAvailable())
			return false;
		cancelSendCommand();
		StateMachine.commandRequireType = 2;
		StateMachine.commandID = 12;
		_strCommandData = "02531803";
		sendCommandByString(true);
		return true;
	}

	public boolean sendCommandGetSerialNumber() {
		cancelSendCommand();
		StateMachine.commandRequireType = 3;
		StateMachine.commandID = 13;
		_strCommandData = "02524E03";
		sendCommandByString(true);
		return true;
	}

	public boolean sendCommandGetNextKSN() {
		if (!checkCommandAvailable())
			return false;
		cancelSendCommand();
		StateMachine.commandRequireType = 3;
		StateMachine.commandID = 14;
		_strCommandData = "02525103";
		sendCommandByString(true);
		return true;
	}

	public boolean sendCommandDisplayErrorNotification(
			boolean displayErrorNotification) {
		if (!checkCommandAvailable())
			return false;
		cancelSendCommand();
		StateMachine.commandRequireType = 2;
		if (displayErrorNotification) {
			StateMachine.commandID = 15;
			_strCommandData = "025319013403"; 
		} else {
			StateMachine.commandID = 16;
			_strCommandData = "025319013003";
		}
		sendCommandByString(true);
		return true;
	}

	public boolean sendCommandDisplayExpirationDate(
			boolean displayExpirationDate) {
		if (!checkCommandAvailable())
			return false;
		cancelSendCommand();
		StateMachine.commandRequireType = 2;
		if (displayExpirationDate) {
			StateMachine.commandID = 17;
			_strCommandData = "025350013103";
		} else {
			StateMachine.commandID = 18;
			_strCommandData = "025350013003";
		}
		sendCommandByString(true);
		return true;
	}

	public boolean sendCommandForceEncryption(boolean bForceEncryption) {
		if (!checkCommandAvailable())
			return false;
		cancelSendCommand();
		StateMachine.commandRequireType = 2;
		if (bForceEncryption) {
			StateMachine.commandID = 19;
			_strCommandData = "025384013303";
		} else {
			StateMachine.commandID = 20;
			_strCommandData = "025384013003";
		}
		sendCommandByString(true);
		return true;
	}

	/**
	 * Values outside 0..6 are rejected before any state changes. Within that range the value is a
	 * single hex digit, so prePAN 4 gives "025349010" + "4" + "03" = "025349010403".
	 */
	public boolean sendCommandSetPrePAN(int prePAN) {
		if (prePAN > 6 || prePAN < 0)
			return false;
		if (!checkCommandAvailable())
			return false;
		cancelSendCommand();
		StateMachine.commandRequireType = 2;
		StateMachine.commandID = 21;
		_strCommandData = "025349010" + Integer.toHexString(prePAN) + "03";
		sendCommandByString(true);
		return true;
	}

	/**
	 * Pauses 700 ms after retrieval starts if forced headset plug is on, or if the command is the
	 * connect command (ID 1). Then it sends and, when asked, starts a one-try 5000 ms timer.
	 */
	public void sendCommandByString(boolean enableTimer) {
		mReaderHelper.ShowVerboseLogInto("CommandManager>>>>RetrieveData",
				">>>>>sendCommandByString ");
		_myDataRetrieve.RetrieveData();
		if (mReaderHelper.getConfParams().getForceHeadsetPlug() == 1) {
			SleepHere();
		} else {
			if (StateMachine.commandID == 1) {
				SleepHere();
			} 
		}
		_myCmdHelper.sendCommandByString(_strCommandData);
		if (enableTimer) {
			_myTimerManage.startTimerCheck(1, 5000);
		}
	}

	/**
	 * Same as sendCommandByString but sends before listening, with a 10 ms gap and no 700 ms
	 * pause.
	 */
	public void sendCommandByStringReverseOrder(boolean enableTimer) {
		mReaderHelper
				.ShowVerboseLogInto("CommandManager>>>>RetrieveData",
						">>>>>sendCommandByStringReverseOrder ");
		_myCmdHelper.sendCommandByString(_strCommandData);
		try {
			Thread.sleep(10);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		_myDataRetrieve.RetrieveData();
		if (enableTimer) {
			_myTimerManage.startTimerCheck(1, 5000);
		}
	}
	
	/**
	 * The timer name is looked up from the current command ID, so commandID must be set before
	 * this call.
	 */
	public void sendCommandByString(boolean enableTimer, int direction) {
		mReaderHelper.ShowVerboseLogInto("CommandManager>>>>RetrieveData",
						">>>>>sendCommandByString ");
		_myDataRetrieve.RetrieveData();
		if (mReaderHelper.getConfParams().getForceHeadsetPlug() == 1) {
			SleepHere();
		}
		_myCmdHelper.sendCommandByString(_strCommandData, direction);
		if (enableTimer) {
			_myTimerManage.setTimerName(StateList
					.getInfoFromCommandID(StateMachine.commandID) + " Timer");
			_myTimerManage.startTimerCheck(
					1, 4000);
		}
	}

	/**
	 * Type 3 with ID 24 reuses the connect command string. The run is marked in the log file.
	 */
	public boolean testCommand() {
		cancelSendCommand();

		mReaderHelper.WriteLogIntoFile("**********Test Command Log.......");
		StateMachine.commandRequireType = 3;
		StateMachine.commandID = 24;
		_strCommandData = "02534101";
		sendCommandByString(true);
		return true;
	}

	/**
	 * Refuses while a command is pending. continuePowerup(true) keeps retrieval running but zeroes
	 * commandID, so ID 23 is set afterwards. The timeout is in seconds, for example 20 gives a
	 * 20000 ms timer.
	 */
	public boolean testSwipeCard(int nTimeOut) {
		if (StateMachine.commandID != 0) {
			return false;
		}
		cancelSendCommand();
		mReaderHelper.WriteLogIntoFile("**********Test Swipe Card Log.......");
		StateMachine.commandRequireType = 4;
		mReaderHelper.ShowVerboseLogInto("CommandManager>>>>RetrieveData",
				">>>>>StartSwipeCard:");
		_myDataRetrieve.RetrieveData();
		SleepHere();
		continuePowerup(true);
		StateMachine.commandID = 23;
		_myTimerManage.startTimerCheck(1,
				nTimeOut * 1000);
		return true;
	}

	/**
	 * Sends no power string and cancels nothing: it only starts listening with a one-try timer of
	 * nTimeOut seconds.
	 */
	public boolean StartSwipeCard(int nTimeOut) {
		if (StateMachine.commandID != 0) {
			return false;
		}
		StateMachine.commandRequireType = 4;
		StateMachine.commandID = 8;
		mReaderHelper.ShowVerboseLogInto("CommandManager>>>>RetrieveData",
				">>>>>StartSwipeCard:");
		_myDataRetrieve.RetrieveData();
		_myTimerManage.startTimerCheck(1,
				nTimeOut * 1000);
		return true;
	}

	/**
	 * Clears type and ID to 0 so checkCommandAvailable and the swipe starters accept new requests.
	 */
	public void stopSwipeCard() {
		_myDataRetrieve.cancelRetrieveData();
		StateMachine.commandRequireType = 0;
		mReaderHelper.ShowVerboseLogInto("CommandManager>>>>cmdUnknown",
				">>>>StopSwipeCard");
		StateMachine.commandID = 0;
		_myTimerManage.stopTimer();
	}

	/**
	 * Also cancels any command send via cancelConnectUnimag, which already stops the timer and
	 * retrieval before the repeated steps below.
	 */
	public void stopTestSwipeCard() {
		cancelConnectUnimag(false);
		_myDataRetrieve.cancelRetrieveData();
		StateMachine.commandRequireType = 0;
		mReaderHelper.ShowVerboseLogInto("CommandManager>>>>cmdUnknown",
				">>>>StopSwipeCard");
		StateMachine.commandID = 0;
		_myTimerManage.stopTimer();
	}

	/**
	 * Configuration goes to both the sender and the retriever, so they share the same parameters.
	 */
	public void setConfigParams(StructConfigParameters strCfgParams) {
		if (_myCmdHelper != null) {
			_myCmdHelper.setConfigParams(strCfgParams);
		}
		if (_myDataRetrieve != null) {
			_myDataRetrieve.setConfigParams(strCfgParams);
		}
	}

	public void setWaveParser(wavParser _wp) {
		if (_myDataRetrieve != null) {
			_myDataRetrieve.setWaveParser(_wp);
		}
	}

	public void cancelTimer() {
		_myTimerManage.stopTimer();
	}

	// Available only when no command is pending and the unit type is not 1
	private boolean checkCommandAvailable() {
		if (StateMachine.commandID != 0
				|| StateMachine.uniMagUnit == 1) {
			return false;
		}
		return true;
	}

	/**
	 * Blocks the calling thread for _mSleepTimers ms. An interrupt is printed and swallowed, so
	 * the caller continues early.
	 */
	private void SleepHere() {
		try {
			Thread.sleep(_mSleepTimers);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	private uniMagReaderHelper mReaderHelper = null;
	private CommandManageHelper _myCmdHelper = null;
	private DataRetrieve _myDataRetrieve = null;
	private TimerManageAll _myTimerManage = null;
	/**
	 * Shared between the sendCommand setters and the senders. Every sender reads whatever was
	 * stored last, so it must be assigned before dispatch.
	 */
	private String _strCommandData = null;
	/**
	 * Try count passed to the baud-rate and health-check timers.
	 */
	private int _mxTryTimes = 2;
	/**
	 * Pause length in milliseconds used by SleepHere.
	 */
	private int _mSleepTimers = 700;
}
