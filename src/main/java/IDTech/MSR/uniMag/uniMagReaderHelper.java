/*
 * Drives a card reader that talks to the phone through the headphone jack. The class listens for
 * headset plug, media button, screen and audio-noisy broadcasts. When a reader is plugged in, it
 * asks the user for consent and then starts a connect through CommandManage. A configuration
 * profile comes from the XML helper, a caller-supplied profile or an auto-config search, and every
 * change to it is pushed to the command manager, the tool proxy and the wav parser together.
 * Public commands go through checkStatus and one ReentrantLock that is also handed to the tool
 * proxy. Media and ringer volumes are saved at construction and restored on release. Callers
 * construct the helper, load a profile with reloadXMLFile or connectWithProfile, then call
 * registerListen.
 */
package IDTech.MSR.uniMag;

import IDTech.MSR.XMLManager.StructConfigParameters;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.util.Log;

import com.zallatia.unimag.autoconfig.AutoConfigClient;
import com.zallatia.unimag.autoconfig.ConfigParameter;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class uniMagReaderHelper extends BroadcastReceiver implements AutoConfigClient
{
	/**
	 * Handed to the auto-config adapter as setSupportCommands only inside startAutoConfig, so
	 * changing it during a search does not affect that search.
	 */
	private boolean enableCommandToConnect=false;
	public void useCommandToConnect(boolean enable)
	{
		enableCommandToConnect=enable;
	}
	public boolean isCommandToConnectEnabled()
	{
		return enableCommandToConnect;
	}

	/**
	 * Builds the parser, data manager and command manager and wires each back to this helper and
	 * the callback; CommandManage must receive the parser and helper before any connect is
	 * attempted. initialize() runs last because it needs mContext and myWavParser, and it replaces
	 * the static log shared by all instances.
	 */
	public uniMagReaderHelper(uniMagReaderMsg _callback, Context ctx)
	{
		_cbMagReaderMsg = _callback;
		myWavParser = new wavParser();
		myWavParser.setSaveLogEnable(false);
		myWavParser.setMsgReceiver(this);
		mDataManage = new DataManage(this,_callback);
		_mCmdManage = new CommandManage(_callback,ctx);
		_mCmdManage.setWaveParser(myWavParser);
		_mCmdManage.setReaderHelper(this);
		mContext=ctx;
		if (myConfigHelper == null)
			myConfigHelper = new UniMagConfigHelper(_callback,ctx);
		myConfigHelper.setSDKMajorVersionInfo(SDKMajorVersion);
		myConfigHelper.setSDKMinorVersionInfo(SDKMinorVersion);
		_strModel = myConfigHelper.getModel();
		_strManufacture = myConfigHelper.getManufacture();
		initialize();
	}
	
	public  String getXMLVersionInfo()
	{
		if (myConfigHelper!=null)
			return myConfigHelper.getXMLVersionInfo();
		else
			return "Unknown";
	}
	
	public void WriteLogIntoFile(String strLogInfo)
	{
		if (_myLog != null)
			_myLog.WriteLog(strLogInfo);
	}

	public void ShowVerboseLogInto(String tag,String message)
	{
		if (_myLog != null)
		{
			_myLog.debug(tag, message);
		}
	}

	/**
	 * Delegates to the data manager; with no data manager every reply is reported as handled by
	 * returning true.
	 */
	public boolean ProcessCommandReturn(byte[] cmdData, boolean lastTry)
	{
		if (mDataManage != null)
			return mDataManage.ProcessCommandResult(cmdData, lastTry);
		return true;
	}

	/**
	 * Checks in a fixed order: it refuses silently during auto-config or a firmware update,
	 * reports failure code 5 only when no profile has been loaded, then requires that no command
	 * is pending (StateMachine.commandID is 0) and that the reader is connected. Only the profile
	 * case triggers a callback.
	 */
	private boolean checkStatus()
	{
		if (isAutoconfigRunning || isFirmwareUpdateRunning)
			return false;

		if (!bXMLInitializedOkay)
		{
			_cbMagReaderMsg.onReceiveMsgFailureInfo(5,"Cannot initialize the XML file. Please make sure the network is accessible.");
			return false;
		}

		if (StateMachine.commandID != 0)
			return false;
		if (!StateMachine.connectedState)
			return false;
		return true;
	}

	public boolean sendCommandTurnOnTDES()
	{
		if (!checkStatus())
			return false;
		boolean ret = false;
		if (_mCmdManage != null)
		{
			// The same lock is given to the tool proxy in setSDKToolProxy, so holding it keeps the
			// proxy's commands and this one from interleaving; stopping the proxy's sending first
			// clears whatever it had queued.
			mCommandLock.lock();
			if (myToolProxy!=null)
			{
				myToolProxy.stopSendCommand();
			}
			ret = _mCmdManage.sendCommandTurnOnTDES(true);
			mCommandLock.unlock();
			return ret;
		}
		return false;

	}

	/**
	 * Resets the data manager's clear-buffer counter before the command goes out, so the reply is
	 * counted from zero.
	 */
	public boolean sendCommandClearBuffer()
	{
		if (!checkStatus())
			return false;
		boolean ret = false;
		if (_mCmdManage != null)
		{
			mCommandLock.lock();
			if (mDataManage != null)
			{
				mDataManage.resetClrBufferCount();
			}

			if (myToolProxy!=null)
			{
				myToolProxy.stopSendCommand();
			}
			ret = _mCmdManage.sendCommandClearBuffer(true);
			mCommandLock.unlock();
			return ret;
		}
		return false;
	}

	public boolean sendCommandTurnOnAES()
	{
		if (!checkStatus())
			return false;
		boolean ret = false;
		if (_mCmdManage != null)
		{
			mCommandLock.lock();
			if (myToolProxy!=null)
			{
				myToolProxy.stopSendCommand();
			}
			ret = _mCmdManage.sendCommandTurnOnAES(true);
			mCommandLock.unlock();
			return ret;
		}
		return false;
	}

	public boolean sendCommandGetVersion()
	{
		if (!checkStatus())
			return false;
		boolean ret = false;
		if (_mCmdManage != null)
		{
			mCommandLock.lock();
			if (myToolProxy!=null)
			{
				myToolProxy.stopSendCommand();
			}
			ret = _mCmdManage.sendCommandGetVersion(true);
			mCommandLock.unlock();
			return ret;
		}
		return false;
	}

	public boolean sendCommandGetAttachedReaderType()
	{
		if (!checkStatus())
			return false;
		boolean ret = false;
		if (_mCmdManage != null)
		{
			mCommandLock.lock();
			if (myToolProxy!=null)
			{
				myToolProxy.stopSendCommand();
			}
			ret = _mCmdManage.sendCommandGetAttachedReaderType(true);
			mCommandLock.unlock();
			return ret;
		}
		return false;
	}

	/**
	 * The public form uses checkStatus, which refuses while auto-config runs; the 4AutoConfig
	 * forms below require auto-config to be running instead, so each set is usable only in its own
	 * mode.
	 */
	public boolean sendCommandGetSetting()
	{
		if (!checkStatus())
			return false;
		return _sendCommandGetSetting();
	}
	
	public boolean sendCommandGetSetting4AutoConfig()
	{
		if (!isAutoconfigRunning)
			return false;
		return _sendCommandGetSetting4AutoConfig();
	}
	
	public boolean sendCommandGetLongString4AutoConfig()
	{
		if (!isAutoconfigRunning)
			return false;
		return _sendCommandGetLongString4AutoConfig();
	}
	
	/**
	 * Shared body without the status check, callable by sendCommandGetSetting after its own gate.
	 */
	private boolean _sendCommandGetSetting()
	{
		boolean ret = false;
		if (_mCmdManage != null)
		{
			mCommandLock.lock();
			if (myToolProxy!=null)
			{
				myToolProxy.stopSendCommand();
			}
			ret = _mCmdManage.sendCommandGetSetting(true);
			mCommandLock.unlock();
			return ret;
		}
		return false;
	}
	

	private boolean _sendCommandGetSetting4AutoConfig()
	{
		boolean ret = false;
		if (_mCmdManage != null)
		{
			mCommandLock.lock();
			if (myToolProxy!=null)
			{
				myToolProxy.stopSendCommand();
			}
			ret = _mCmdManage.sendCommandGetSetting4AutoConfig(true);
			mCommandLock.unlock();
			return ret;
		}
		return false;
	}
	
	private boolean _sendCommandGetLongString4AutoConfig()
	{
		boolean ret = false;
		if (_mCmdManage != null)
		{
			mCommandLock.lock();
			if (myToolProxy!=null)
			{
				myToolProxy.stopSendCommand();
			}
			ret = _mCmdManage.sendCommandGetLongString4AutoConfig(true);
			mCommandLock.unlock();
			return ret;
		}
		return false;
	}
	
	/**
	 * Same lock-and-stop sequence as the other auto-config commands, but the powerup-string
	 * request is sent inline rather than through a private helper.
	 */
	public boolean sendCommandGetPowerupString4AutoConfig()
	{
		if (!isAutoconfigRunning)
			return false;
		boolean ret = false;
		if (_mCmdManage != null)
		{
			mCommandLock.lock();
			if (myToolProxy!=null)
			{
				myToolProxy.stopSendCommand();
			}
			ret = _mCmdManage.sendCommandGetPowerupString(true);
			mCommandLock.unlock();
			return ret;
		}
		return false;
	}
	
	

	/**
	 * Unlike most commands here, the default-all request is sent without a boolean argument.
	 */
	public boolean sendCommandDefaultGeneralSettings()
	{
		if (!checkStatus())
			return false;
		boolean ret = false;
		if (_mCmdManage != null)
		{
			mCommandLock.lock();
			if (myToolProxy!=null)
			{
				myToolProxy.stopSendCommand();
			}
			ret = _mCmdManage.sendCommandSetDefaultAll();
			mCommandLock.unlock();
			return ret;
		}
		return false;
	}
	
	public boolean sendCommandGetSerialNumber()
	{
		if (!checkStatus())
			return false;
		boolean ret = false;
		if (_mCmdManage != null)
		{
			mCommandLock.lock();
			if (myToolProxy!=null)
			{
				myToolProxy.stopSendCommand();
			}
			ret = _mCmdManage.sendCommandGetSerialNumber();
			mCommandLock.unlock();
			return ret;
		}
		return false;
	}
	
	public boolean sendCommandGetNextKSN()
	{
		if (!checkStatus())
			return false;
		boolean ret = false;
		if (_mCmdManage != null)
		{
			mCommandLock.lock();
			if (myToolProxy!=null)
			{
				myToolProxy.stopSendCommand();
			}
			ret = _mCmdManage.sendCommandGetNextKSN();
			mCommandLock.unlock();
			return ret;
		}
		return false;
	}
	
	public boolean sendCommandEnableErrNotification()
	{
		if (!checkStatus())
			return false;
		boolean ret = false;
		if (_mCmdManage != null)
		{
			mCommandLock.lock();
			if (myToolProxy!=null)
			{
				myToolProxy.stopSendCommand();
			}
			ret = _mCmdManage.sendCommandDisplayErrorNotification(true);
			mCommandLock.unlock();
			return ret;
		}
		return false;
	}

	public boolean sendCommandDisnableErrNotification()
	{
		if (!checkStatus())
			return false;
		boolean ret = false;
		if (_mCmdManage != null)
		{
			mCommandLock.lock();
			if (myToolProxy!=null)
			{
				myToolProxy.stopSendCommand();
			}
			ret = _mCmdManage.sendCommandDisplayErrorNotification(false);
			mCommandLock.unlock();
			return ret;
		}
		return false;
	}
	
	public boolean sendCommandEnableExpDate()
	{
		if (!checkStatus())
			return false;
		boolean ret = false;
		if (_mCmdManage != null)
		{
			mCommandLock.lock();
			if (myToolProxy!=null)
			{
				myToolProxy.stopSendCommand();	
			}
			ret = _mCmdManage.sendCommandDisplayExpirationDate(true);
			mCommandLock.unlock();
			return ret;
		}
		return false;
	}
	
	public boolean sendCommandDisableExpDate()
	{
		if (!checkStatus())
			return false;
		boolean ret = false;
		if (_mCmdManage != null)
		{
			mCommandLock.lock();
			if (myToolProxy!=null)
			{
				myToolProxy.stopSendCommand();	
			}
			ret = _mCmdManage.sendCommandDisplayExpirationDate(false);
			mCommandLock.unlock();
			return ret;
		}
		return false;
	}
	
	public boolean sendCommandEnableForceEncryption()
	{
		if (!checkStatus())
			return false;
		boolean ret = false;
		if (_mCmdManage != null)
		{
			mCommandLock.lock();
			if (myToolProxy!=null)
			{
				myToolProxy.stopSendCommand();		
			}
			ret = _mCmdManage.sendCommandForceEncryption(true);
			mCommandLock.unlock();
			return ret;
		}
		return false;
	}
	
	public boolean sendCommandDisableForceEncryption()
	{
		if (!checkStatus())
			return false;
		boolean ret = false;
		if (_mCmdManage != null)
		{
			mCommandLock.lock();
			if (myToolProxy!=null)
			{
				myToolProxy.stopSendCommand();		
			}
			ret = _mCmdManage.sendCommandForceEncryption(false);
			mCommandLock.unlock();
			return ret;
		}
		return false;
	}
	
	/**
	 * The value is passed on unchanged; no range check happens in this class.
	 */
	public boolean sendCommandSetPrePAN(int prePAN)
	{
		if (!checkStatus())
			return false;
		boolean ret = false;
		if (_mCmdManage != null)
		{
			mCommandLock.lock();
			if (myToolProxy!=null)
			{
				myToolProxy.stopSendCommand();		
			}
			ret = _mCmdManage.sendCommandSetPrePAN(prePAN);
			mCommandLock.unlock();
			return ret;
		}
		return false;	
	}

	public int getSDKMajorVersionInfo()
	{
		return SDKMajorVersion;
	}

	public int getSDKMinorVersionInfo()
	{
		return SDKMinorVersion;
	}

	/**
	 * Parses the platform's string SDK level, for example "8" gives 8; a non-numeric string yields
	 * 0.
	 */
	public static int getSDKVersionNumber() {
        int sdkVersion;
        try {
            sdkVersion = Integer.valueOf(Build.VERSION.SDK);
        } catch (NumberFormatException  e) {
            sdkVersion = 0;
        }
        return sdkVersion;
    }


	public void setConfigurationXMLFile(String strXMLFilePathName)
	{
		if (myConfigHelper != null)
			myConfigHelper.setPathFileName(strXMLFilePathName);
	}

	/**
	 * ReadConfig loads the profile and pushes it to the command manager and proxy, and the parser
	 * is refreshed afterwards. The auto-config profile index is reset so a later search starts
	 * from the beginning. The final toTryToConnect(false) does nothing unless a headset is in and
	 * no reader is connected.
	 */
	public boolean reloadXMLFile(boolean bAutomaticallyUpdate)
	{
		if (ReadConfig(bAutomaticallyUpdate))
		{
			refreshWavParserConfigParams();
			bXMLInitializedOkay = true;

			AutoConfigAdapter.resetProfileTriedIndex();

			toTryToConnect(false);
			/* after reload the XML file, try to connect with current headset. */
			
			return true;
		}
		return false;
	}
	/**
	 * A connected reader is released first. Because release clears _isHeadsetPlugIn, the flag is
	 * set back so the reconnect below still runs. The profile is applied even when no headset is
	 * present, but the method then returns false. The connect itself runs on a new thread through
	 * doToConnect.
	 */
	public boolean connectWithProfile(StructConfigParameters profile)
	{
		if (profile == null)
		{
			return false;
		}
		if (!isValidProfile(profile))
		{
			return false;
		}
		if (_isConnected)
		{
			release();// first disconnect with current profile.
			_isHeadsetPlugIn=true;
		}
		_myConfigParams=profile;
		_mCmdManage.setConfigParams(_myConfigParams);
		if (myToolProxy!=null)
		{
			myToolProxy.setCfgParas(_myConfigParams);
		}
		refreshWavParserConfigParams();
		bXMLInitializedOkay = true;
		if (_isHeadsetPlugIn)
		{
			Thread connectThread=new Thread(doToConnect);
			connectThread.setName("Connect Reader");
			connectThread.start();
		}
		else return false;
		
		
		return true;
	}


	/**
	 * Frequencies must be one of the listed rates and the baud rate one of 2400, 4800 or 9600.
	 * Both directions must be 0 or 1. The high threshold must be at least 0 and the low threshold
	 * at most 0. Min and max must be non-negative with min no larger than max. For example, input
	 * 44100, output 48000 and baud 9600 pass, while 11025 Hz or min 5 with max 3 are rejected.
	 */
	private boolean isValidProfile(StructConfigParameters profile)
	{
		
		List<Integer> frequencyList = Arrays.asList(8000,16000,22050,24000,32000,44100,48000);
		List<Integer> baudRateList = Arrays.asList(2400,4800,9600);
		
		if (!frequencyList.contains(profile.getFrequenceInput()))
			return false;
		if (!frequencyList.contains(profile.getFrequenceOutput()))
			return false;
		if (!baudRateList.contains(profile.getBaudRate()))
			return false;
		if (profile.getWaveDirection()<0 || profile.getWaveDirection()>1)
			return false;
		if (profile.getDirectionOutputWave()<0 || profile.getDirectionOutputWave()>1)
			return false;
		
		if (profile.getRecordBufferSize()<0)
			return false;
		if (profile.getRecordReadBufferSize()<0)
			return false;
		if (profile.gethighThreshold()<0)
			return false;
		if (profile.getlowThreshold()>0)
			return false;
		if (profile.getMin()<0)
			return false;
		if (profile.getMax()<0)
			return false;
		if (profile.getMin()>profile.getMax())
			return false;
		if (profile.getPreAmbleFactor()<0)
			return false;
		if (profile.getVolumeLevelAdjust()<0)
			return false;
		
		return true;
	}


	/**
	 * Exceptions from either registration are printed and swallowed. The flag is set afterwards so
	 * unregisterListen knows to call unregisterReceiver.
	 */
	public void registerListen()
	{
		try
		{
			mContext.registerReceiver(this, commandFilter);
			registerRemoteControl();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		_bIsInitialize = true;

	}

	/**
	 * unregisterReceiver is only attempted while the flag is set; the media-button unregistration
	 * runs either way and returns early when its method was not found.
	 */
	public void unregisterListen()
	{
		try
		{
			if (_bIsInitialize)
			{	
				mContext.unregisterReceiver(this);
			}
			unregisterRemoteControl();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		_bIsInitialize = false;
	}

	/**
	 * cancelConnectUnimag runs only on the transition from not connected to connected. When the
	 * profile's volume adjust is above 1, media volume is set one step below maximum, for example
	 * 15 becomes 14. A non-null profile is required.
	 */
	public void setConnected()
	{
		_isDeviceConnected = true;
		if (!_isConnected)
		{
			_mCmdManage.cancelConnectUnimag(false);
		}
		_isConnected = true;

		if (_myConfigParams.getVolumeLevelAdjust() > 1)
			toGetMaximumMediaSoundX(1);
		_mCmdManage.continuePowerup(false);

		_cbMagReaderMsg.onReceiveMsgConnected();
	}

	/**
	 * Test mode selects the test swipe stop, so the stop matches how the swipe was started.
	 */
	public void setSwiptedOkCard()
	{
		_isSwipeCard = false;
		if (bTestModeForAutoConfig)
			_mCmdManage.stopTestSwipeCard();
		else
			_mCmdManage.stopSwipeCard();
	}

	/**
	 * Runs under the command lock with a finally block, so an exception in the command manager
	 * cannot leave the lock held.
	 */
	public void ReceiveCommandReturn()
	{
		mCommandLock.lock();
		try
		{
			_mCmdManage.cancelSendCommand();
			_mCmdManage.cancelConnectUnimag(false);
			_mCmdManage.continuePowerup(false);
		} finally
		{
			mCommandLock.unlock();
		}
	}

	/**
	 * Unlike the public commands, there is no status check or lock. The StateMachine flags are set
	 * before sending so the state machine records that a baud-rate attempt has begun.
	 */
	public void sendCommandSetBaudRate()
	{
		_mCmdManage.cancelConnectUnimag(true);
		StateMachine.setBaudRateState = false;
		StateMachine.isTriedSetBaudRate = true;
		_mCmdManage.sendCommandSetBaudRate(true);
	}
	
	public boolean sendCommandSetBaudrateForAutoCfg(int direction)
	{
		if (!isAutoconfigRunning)
			return false;
		boolean ret = false;
		if (_mCmdManage != null)
		{
			mCommandLock.lock();
			try
			{
				if (myToolProxy!=null)
				{
					myToolProxy.stopSendCommand();
				}
				ret = _mCmdManage.sendCommandSetBaudrateForAutoCfg(true,direction);
			} finally
			{
				mCommandLock.unlock();
			}
			return ret;
		}
		return false;
	}
	

	public void cancelCommandSetBaudRate()
	{
		mCommandLock.lock();
		try
		{
			_mCmdManage.cancelTimer();
			_mCmdManage.cancelSendCommand();
		} finally
		{
			mCommandLock.unlock();
		}
	}

	public boolean getIsToSwipeCard()
	{
		return _isSwipeCard;
	}

	public boolean getConnected()
	{
		return _isConnected;
	}
	
	public String getInfoManufacture()
	{
		return _strManufacture;
	}

	public String getInfoModel()
	{
		return _strModel;
	}

	/**
	 * Values below 10 are refused and the previous timeout, 20 by default, is kept; 10 or more is
	 * stored for the next startSwipeCard or testSwipeCard.
	 */
	public boolean setTimeoutOfSwipeCard(int timeoutValue)
	{
		if (timeoutValue < 10)
			return false;
		else
		{
			nTimeoutToSwipeCard = timeoutValue;
			return true;
		}
	}

	public void setVerboseLoggingEnable(boolean verbose)
	{
		if (_myLog != null)
			_myLog.setVerboseLogging(verbose);
		_bVerboseLogging = verbose;
	}

	/**
	 * Enabling writes a header naming the manufacturer and model, so each saved log identifies the
	 * phone it came from.
	 */
	public void setSaveLogEnable(boolean bSaveLog)
	{
		if (myWavParser != null)
			myWavParser.setSaveLogEnable(bSaveLog);
		if (_myLog != null)
		{
			_myLog.setEnableSaveLog(bSaveLog);
			if (bSaveLog)
			{
				_myLog.WriteLog("==Here is the log for uniMagSDK.");
				_myLog.WriteLog("==Manufacture="+ getInfoManufacture());
				_myLog.WriteLog("==Model="+ getInfoModel());
			}
		}
		_bEnableSaveLog = bSaveLog;
	}

	public boolean isSwipeCardRunning()
	{
		if (StateMachine.commandID == 0)
			return true;
		else
			return false;
	}

	public boolean isAutoConfigrunning()
	{
		return isAutoconfigRunning;
	}
	
	public boolean isFirmwareUpdateRunning()
	{
		return isFirmwareUpdateRunning;
	}

	

	/**
	 * _isSwipeCard is set and _isConnected cleared before the start command. The
	 * processing-message flag is reset so sendMsgCardDataProcessing can fire once for this swipe.
	 * The to-swipe callback fires whatever StartSwipeCard returned, and any exception yields
	 * false.
	 */
	public boolean startSwipeCard()
	{
		if (!checkStatus())
			return false;

		try
		{
			boolean startRet = false;
			mCommandLock.lock();
			_isSwipeCard = true;
			_isConnected = false;
			
		    startRet = _mCmdManage.StartSwipeCard(nTimeoutToSwipeCard);
			mCommandLock.unlock();
			_cardProcessingMsgSent=false;
			 _cbMagReaderMsg.onReceiveMsgToSwipeCard();

			return startRet;
		} catch (Exception ex)
		{
			ex.printStackTrace();
			return false;
		}
		
	}
	
	/**
	 * Returns false only when no profile is loaded; an exception from the command manager is
	 * printed and true is still returned.
	 */
	public boolean stopTestSwipeCard()
	{		
		try
		{
			if (!bXMLInitializedOkay)
				return false;

			_mCmdManage.stopTestSwipeCard();

		} catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return true;
	}
	
	

	/**
	 * Refuses during auto-config, so startAutoConfig has to call this before it sets
	 * isAutoconfigRunning, or the swipe would never be stopped.
	 */
	public boolean stopSwipeCard()
	{
		try
		{
			if (isAutoconfigRunning)
				return false;
			if (isFirmwareUpdateRunning)
				return false;
			if (!bXMLInitializedOkay)
				return false;

			_mCmdManage.stopSwipeCard();

		} catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return true;
	}

	/**
	 * Pending work is cancelled first. An active auto-config is stopped, which restores the saved
	 * profile, before volumes are restored. The flags and StateMachine fields are then cleared and
	 * disconnection is reported last. It runs on headset plug-out and before connectWithProfile
	 * switches profiles.
	 */
	public void release()
	{
		_mCmdManage.cancelSendCommand();
		_mCmdManage.cancelConnectUnimag(false);
		if (isAutoconfigRunning)
			stopAutoConfig();
		toRestoreMediaSoundX();
		toRestoreRingerLevel();

		isAutoconfigRunning = false;
		isFirmwareUpdateRunning = false;
		_isHeadsetPlugIn = false;
		_isBroadcastHeadset = false;

		_mCmdManage.msgHeadsetPlugOut();

		_isConnected = false;
		_isDeviceConnected = false;

		StateMachine.uniMagUnit = 0;
		StateMachine.isTriedSetBaudRate = false;
		StateMachine.connectedState = false;
		_cbMagReaderMsg.onReceiveMsgDisconnected();
	}

	public int deleteLogs()
	{
		return myWavParser.deleteLogFiles();
	}

	public void onReceive(Context context, Intent intent)
	{
		_myLog.WriteLog("__onReceive:" + intent.getAction() + ">>"+intent.getStringExtra("name"));
		ShowVerboseLogInto("***~~~***","__onReceive:" + intent.getAction() + ">>"+intent.getStringExtra("name"));
		// abortBroadcast only takes effect for ordered broadcasts; it keeps other receivers from
		// acting on the media button press the reader generates.
		if (intent.getAction().equalsIgnoreCase(
				Intent.ACTION_MEDIA_BUTTON))
			abortBroadcast(); 
		if (intent.getAction().equalsIgnoreCase(Intent.ACTION_HEADSET_PLUG))
		{
			int iPlugState = 0;
			// A missing state extra defaults to 99, which counts as a plug-in. A state of 1 starts
			// a connect only on the first plug-in, because _isHeadsetPlugIn stays true until
			// release. Screen and noisy intents are registered but not acted on here.
			iPlugState = intent.getIntExtra("state", 99);
			if (iPlugState >=1 && !_isHeadsetPlugIn)
			{
				_isHeadsetPlugIn = true;
				
				/* headphone plug in */
				_mCmdManage.msgHeadsetPlugIn();
				if (myToolProxy!=null)
				{
					myToolProxy.msgHeadsetPlugIn();
				}
				
				toTryToConnect(true);
			}
			// A state of 0 releases everything before telling the proxy, so the proxy sees the
			// headset removed only after this helper has reset its own state.
			if (iPlugState == 0)
			{
				try
				{
					/* headphone plug out */
					release();
					
					if (myToolProxy!=null)
					{
						myToolProxy.msgHeadsetPlugOut();
					}
				} catch (Exception ex)
				{
					ex.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Calls from the broadcast and from doToConnect skip the connected and plugged-in checks.
	 * Other callers return early if a reader is connected or no headset is in. Nothing happens
	 * until a profile is loaded and the user grants the request.
	 */
	public void toTryToConnect(boolean fromOnReceive)
	{
		if (!fromOnReceive && (_isConnected || _isDeviceConnected || !_isHeadsetPlugIn ))
			return;
		
		if (bXMLInitializedOkay)
		{
			boolean getUserGranted = _cbMagReaderMsg.getUserGrant(
					0,
					"Device detected in headphone. Press Yes if it is UniMag.");
			if (!getUserGranted){
				return;
			}
			else
			{
				try
				{
					myWavParser.setParserSwitch(_myConfigParams.getWaveDirection());
					toConnect();
					
				} catch (Exception ex)
				{
					ex.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * The to-connect callback fires once per plug cycle, because _isBroadcastHeadset is cleared
	 * only by release and startAutoConfig. The parser direction is set from the profile before
	 * connectUnimag starts.
	 */
	public void toConnect()
	{
		if (isAutoconfigRunning || isFirmwareUpdateRunning)
			return;
		_isConnected = false;
		_isSwipeCard = false;
		_isDeviceConnected = false;

		if (!_isConnected && !_isBroadcastHeadset)
		{
			_isBroadcastHeadset = true;
			_cbMagReaderMsg.onReceiveMsgToConnect();
		}

		myWavParser.setParserSwitch(_myConfigParams.getWaveDirection());

		_mCmdManage.connectUnimag(true);
	}

	/**
	 * The proxy gets this lock so its commands and ours exclusive of each other, and learns at once
	 * that the headset is in when it joins a plugged-in reader.
	 */
	public void setSDKToolProxy(uniMagReaderToolProxy _toolProxy)
	{
		myToolProxy=_toolProxy;
		myToolProxy.setCommandSyncSignal(mCommandLock);
		if (_isHeadsetPlugIn)
			myToolProxy.msgHeadsetPlugIn();
	}

	/**
	 * Accepted only while auto-config runs. Clearing myAutoConfigMsg means later command results
	 * and timeouts from the search are dropped rather than forwarded.
	 */
	public void AutoConfigSetParameters(ConfigParameter config)
	{
		if (!isAutoconfigRunning)
			return;
		
		copyConfigFromAutoResult(config);
		saveAutoConfigResult(config);

		bXMLInitializedOkay = true;

		myAutoConfigMsg=null;
		
		_mCmdManage.setConfigParams(_myConfigParams);
		if (myToolProxy!=null)
		{
			myToolProxy.setCfgParas(_myConfigParams);
		}
		refreshWavParserConfigParams();
	}

	private autoConfigMsg myAutoConfigMsg=null;
	public void setAutoConfigMsgReceiver(autoConfigMsg _myAutoConfigMsg)
	{
		myAutoConfigMsg=_myAutoConfigMsg;
	}
	/**
	 * Forwards only while a receiver is set; AutoConfigSetParameters and reportConfig clear it
	 * once a profile is chosen.
	 */
	public void AutoConfigMsgCommandResult (int commandID, byte[] cmdReturn)
	{
		Log.d("***~~~***","AutoConfigMsgCommandResult");
		if (myAutoConfigMsg!=null)
			myAutoConfigMsg.onReceiveMsgCommandResult(commandID, cmdReturn);
	}
	public void AutoConfigMsgTimeout (int iCommand,String Msg)
	{
		Log.d("***~~~***","AutoConfigMsgTimeout");
		if (myAutoConfigMsg!=null)
			myAutoConfigMsg.onReceiveMsgTimeout(iCommand,Msg);
	}

	/**
	 * Shorthand with no XML file and method 0.
	 */
	public boolean startAutoConfig(boolean enableOverwriteResult)
	{
		return startAutoConfig(null,enableOverwriteResult,0);
	}
	
	public boolean getAutoConfigRunning()
	{
		return isAutoconfigRunning;
	}
	

	/**
	 * Refuses if auto-config or a firmware update is already running. Outside test mode a headset
	 * must be in. Disconnection is reported, and the proxy, swipe and pending commands are stopped
	 * before the running flag is set. A clone of the current profile and the loaded flag are kept
	 * for stopAutoConfig and reportConfig to restore.
	 */
	public boolean startAutoConfig(String strXMLFilename, boolean enableOverwriteResult, int method)
	{
		Log.d("***~~~***","isAutoconfigRunning=" + isAutoconfigRunning + "," + "_isHeadsetPlugIn=" + _isHeadsetPlugIn);
		if (isAutoconfigRunning)
			return false;
		if (isFirmwareUpdateRunning)
			return false;
		if (!bTestModeForAutoConfig)
		{
			if (!_isHeadsetPlugIn)
				return false;
		}

		_cbMagReaderMsg.onReceiveMsgDisconnected();

		if (myToolProxy!=null)
		{
			myToolProxy.stopSendCommand();
		}
		stopSwipeCard();
		_mCmdManage.cancelSendCommand();
		_mCmdManage.cancelConnectUnimag(false);

		isAutoconfigRunning = true;
		
		if (myToolProxy!=null)
		{
			myToolProxy.msgHeadsetPlugOut();
		}
		
		if ( autoConfigProxy == null )
			autoConfigProxy = new AutoConfigAdapter(this,mContext,this);

		autoConfigProxy.setUniMagReaderHelper(this);
		autoConfigProxy.setEnableSaveLog(_bEnableSaveLog);
		autoConfigProxy.setSupportCommands(enableCommandToConnect);

		if ( _myConfigParams != null )
			profile_original = _myConfigParams.clone();
		bXMLInitializedOkay_original= bXMLInitializedOkay;
		
		
		
		
		_isBroadcastHeadset = false;
		_isConnected = false;
		_isDeviceConnected = false;
		StateMachine.connectedState = false;
		// Pending sends and connects were cancelled above: cancelling them again here would race
		// with the search thread's first command, stopping its recording and playback.
		return autoConfigProxy.startAutoConfig(strXMLFilename,enableOverwriteResult,method);
	}
	/**
	 * Snapshot taken by startAutoConfig; restored by stopAutoConfig and by a failed search in
	 * reportConfig.
	 */
	private StructConfigParameters profile_original =null;
	private boolean bXMLInitializedOkay_original=false;
	
	public void setTestModeForAutoConfig(boolean bTestMode)
	{
		bTestModeForAutoConfig = bTestMode;
	}
	
	/**
	 * The running flag is cleared before the adapter stops, so reportConfig or auto-config
	 * commands arriving meanwhile are refused. A clone of the snapshot is restored so the snapshot
	 * itself stays unchanged. Without a snapshot the profile becomes null. The adapter is always
	 * dropped, so the next start builds a new one.
	 */
	public void stopAutoConfig()
	{
		if (autoConfigProxy != null)
		{
			isAutoconfigRunning = false;
			autoConfigProxy.stopAutoConfig();
			
			if (profile_original != null)
			{
				_myConfigParams = profile_original.clone();
				_mCmdManage.setConfigParams(_myConfigParams);
				if (myToolProxy!=null)
				{
					myToolProxy.setCfgParas(_myConfigParams);
				}
				refreshWavParserConfigParams();
			}
			else
				_myConfigParams=null;
			
			bXMLInitializedOkay = bXMLInitializedOkay_original;
			
		}
		autoConfigProxy = null;
	}

	/**
	 * Same gates as checkStatus except that the reader need not be connected, and the
	 * card-processing flag is not reset here.
	 */
	public boolean testSwipeCard()
	{
		if (isAutoconfigRunning || isFirmwareUpdateRunning)
			return false;

		if (!bXMLInitializedOkay)
		{
			_cbMagReaderMsg.onReceiveMsgFailureInfo(5,
					"Cannot initialize the XML file. Please make sure the network is accessible.");
			return false;
		}

		if (StateMachine.commandID != 0)
			return false;


		try
		{
			boolean startRet = false;
			mCommandLock.lock();
			_isSwipeCard = true;
			_isConnected = false;

			startRet = _mCmdManage.testSwipeCard(nTimeoutToSwipeCard);
			mCommandLock.unlock();

			_cbMagReaderMsg.onReceiveMsgToSwipeCard();

			return startRet;
		} catch (Exception ex)
		{
			ex.printStackTrace();
			return false;
		}
	}
	/**
	 * Resets the clear-buffer count like sendCommandClearBuffer but sends no to-swipe callback;
	 * exceptions fall through to false.
	 */
	public boolean testCommand()
	{
		if (isAutoconfigRunning || isFirmwareUpdateRunning)
			return false;

		if (!bXMLInitializedOkay)
		{
			_cbMagReaderMsg.onReceiveMsgFailureInfo(5,
					"Cannot initialize the XML file. Please make sure the network is accessible.");
			return false;
		}

		if (StateMachine.commandID != 0)
			return false;
		try
		{
			boolean startRet = false;
			mCommandLock.lock();
			_isSwipeCard = true;
			_isConnected = false;
			if (mDataManage != null)
			{
				mDataManage.resetClrBufferCount();
			}

			startRet = _mCmdManage.testCommand();
			mCommandLock.unlock();
			return startRet;
		} catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return false;
	}

	/**
	 * A false return from loadingXMLFile returns false with no callback. Only an exception reports
	 * failure code 6.
	 */
	private boolean ReadConfig(boolean bAuto)
	{
		try
		{
			if (!myConfigHelper.loadingXMLFile(bAuto))
				return false;
			
			_myConfigParams = myConfigHelper.getConfigParams();
			_mCmdManage.setConfigParams(_myConfigParams);

			if (myToolProxy!=null)
			{
				myToolProxy.setCfgParas(_myConfigParams);
			}
			return true;
		} catch (Exception ex)
		{
			ex.printStackTrace();
			_cbMagReaderMsg.onReceiveMsgFailureInfo(6,
					"Fail to read XML file. Please report to supporter.");
			return false;
		}
	}

	/**
	 * The input frequency sets both the audio frequency and the sample rate. Output frequency,
	 * buffer sizes and volume adjust are not passed to the parser. A non-null profile is required.
	 */
	private void refreshWavParserConfigParams()
	{
		myWavParser.setFrequenceAudio(_myConfigParams.getFrequenceInput());
		myWavParser.setParserSwitch(_myConfigParams.getWaveDirection());
		myWavParser.sethighThreshold(_myConfigParams.gethighThreshold());
		myWavParser.setlowThreshold(_myConfigParams.getlowThreshold());
		myWavParser.setMin(_myConfigParams.getMin());
		myWavParser.setMax(_myConfigParams.getMax());
		myWavParser.setSampleRate(_myConfigParams.getFrequenceInput());
		myWavParser.setBaudRate(_myConfigParams.getBaudRate());
		myWavParser.setPreAmbleFactor(_myConfigParams.getPreAmbleFactor());
	}

	/**
	 * Looked up by reflection and cached in static fields. When a method is absent its field stays
	 * null, and register and unregister then return at once.
	 */
	private static void initializeRemoteControlRegistrationMethods()
	{
		try
		{
			if (mRegisterMediaButtonEventReceiver == null)
				mRegisterMediaButtonEventReceiver = AudioManager.class.getMethod("registerMediaButtonEventReceiver",
						new Class[] { ComponentName.class });
			if (mUnregisterMediaButtonEventReceiver == null)
				mUnregisterMediaButtonEventReceiver = AudioManager.class.getMethod("unregisterMediaButtonEventReceiver",
						new Class[] { ComponentName.class });
		} catch (NoSuchMethodException e)
		{
			// Silent failure when not supported.
		}
	}

	private void registerRemoteControl()
	{
		try
		{
			if (mRegisterMediaButtonEventReceiver == null)
				return;
			_myLog.WriteLog("registerRemoteControl");
			
			// A RuntimeException or Error raised by the invoked method is rethrown unwrapped and
			// checked causes are wrapped; registerListen's catch then prints whichever reaches it.
			mRegisterMediaButtonEventReceiver.invoke(audioManager, mRemoteControlResponder);
		} catch (InvocationTargetException ite)
		{
			/* unpack original exception when possible */
			_myLog.WriteLog(" failed to registerRemoteControl:"+ite);
			
			Throwable cause = ite.getCause();
			if (cause instanceof RuntimeException)
			{
				throw (RuntimeException) cause;
			} else if (cause instanceof Error)
			{
				throw (Error) cause;
			} else
			{
				/* unexpected checked exception; wrap and re-throw */
				throw new RuntimeException(ite);
			}
		} catch (IllegalAccessException ie)
		{
			_myLog.WriteLog(" failed to registerRemoteControlunexpected "+ie);
		}
	}

	private void unregisterRemoteControl()
	{
		try
		{
			if (mUnregisterMediaButtonEventReceiver == null)
				return;
			mUnregisterMediaButtonEventReceiver.invoke(audioManager, mRemoteControlResponder);
		} catch (InvocationTargetException ite)
		{
			/* unpack original exception when possible */
			Throwable cause = ite.getCause();
			if (cause instanceof RuntimeException)
			{
				throw (RuntimeException) cause;
			} else if (cause instanceof Error)
			{
				throw (Error) cause;
			} else
			{
				/* unexpected checked exception; wrap and re-throw */
				throw new RuntimeException(ite);
			}
		} catch (IllegalAccessException ie)
		{
			System.err.println("unexpected " + ie);
		}
	}

	private void initialize()
	{
		// Logs go to external storage when present, otherwise to the application's own path.
		if (Common.isStorageExist())
			_strLocalFilePath = Common.getSDRootFilePath();
		else
			_strLocalFilePath = Common.getApplicationPath(mContext);

		initializeRemoteControlRegistrationMethods();

		audioManager = (AudioManager) mContext
				.getSystemService(Context.AUDIO_SERVICE);
		// Volumes are captured here, before any adjustment, so release can restore what the user
		// had set.
		toBackupCurrentMediaSound();
		toBackupCurrentRingerLevel();

		// Media button events are routed to the uniMagReader class in the host package.
		mRemoteControlResponder = new ComponentName(mContext.getPackageName(),
				uniMagReader.class.getName());

		if (commandFilter == null)
			commandFilter = new IntentFilter();
		commandFilter.addAction(Intent.ACTION_HEADSET_PLUG);
		commandFilter.addAction(Intent.ACTION_MEDIA_BUTTON);
		commandFilter.addAction(Intent.ACTION_SCREEN_ON);
		commandFilter.addAction(Intent.ACTION_SCREEN_OFF);		
		commandFilter.addAction("android.media.AUDIO_BECOMING_NOISY");     
		
		myWavParser.setSaveLogFilePath(_strLocalFilePath);
		_myLog = new LogHelper(_bVerboseLogging,_bEnableSaveLog,mContext);
		myWavParser.setSaveLogEnable(_bEnableSaveLog);

	}

	/**
	 * A positive adjust sets media volume that many steps below maximum, for example max 15 and
	 * adjust 3 give 12. Otherwise the volume is raised to maximum. The ringer is muted either way.
	 */
	public void toAdjustMediaVolume()
	{
		if (_myConfigParams.getVolumeLevelAdjust() > 0)
			toGetMaximumMediaSoundX(_myConfigParams.getVolumeLevelAdjust());
		else
			toGetMaximumMediaSoundX();
		toSetZeroRinger();
	}

	private void toGetMaximumMediaSoundX()
	{
		try
		{
			int max = audioManager
					.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			int current = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

			/*
			 * reset the media stream volume, force to use the max value when do
			 * not get it from the xml file.
			 */
			Log.d("UniMagReaderHelper>>toGetMaximumMediaVolume",
					"Volume level adjusted to: " + max);
			// Only raises the volume; a stream already at maximum is left alone.
			if (current < max)
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, max, 0);
		} catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	private void toGetMaximumMediaSoundX(int valueToAdjust)
	{
		try
		{
			int max = audioManager
					.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			// Sets maximum minus the given steps, for example 15 - 1 = 14 from setConnected.
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, max
					- valueToAdjust, 0);
		} catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	

	private void toBackupCurrentMediaSound()
	{
		try
		{
			// Captures the volume only while the stored value is 0, which is its initial value.
			if (_iOldVolume == 0)
				_iOldVolume = audioManager
						.getStreamVolume(AudioManager.STREAM_MUSIC);
		} catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	private void toRestoreMediaSoundX()
	{
		try
		{
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, _iOldVolume,
					0);
		} catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	private void toSetZeroRinger()
	{
		try
		{
			audioManager.setStreamVolume(AudioManager.STREAM_RING, 0, 0);
		} catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	private void toBackupCurrentRingerLevel()
	{
		try
		{
			_iOldRingerLvl = audioManager
					.getStreamVolume(AudioManager.STREAM_RING);
		} catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	private void toRestoreRingerLevel()
	{
		try
		{
			audioManager.setStreamVolume(AudioManager.STREAM_RING,
					_iOldRingerLvl, 0);
		} catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	private void saveAutoConfigResult(ConfigParameter config)
	{
	}
	/**
	 * Resumes the powerup sequence after the screen turns on; screenOff cancels pending sends and
	 * connects instead.
	 */
	public void screenOn()
	{
		_mCmdManage.continuePowerup(false);
	}

	public void screenOff()
	{
		_mCmdManage.cancelSendCommand();
		_mCmdManage.cancelConnectUnimag(false);
	}

	public void setFirmwareUpdateRunning(boolean bFWRunning)
	{
		isFirmwareUpdateRunning = bFWRunning;
	}
	

	public StructConfigParameters getConfParams()
	{
		return _myConfigParams;
	}

	private UniMagConfigHelper myConfigHelper = null;
	private wavParser myWavParser = null;
	private StructConfigParameters _myConfigParams = null;
	private uniMagReaderMsg _cbMagReaderMsg = null;
	private CommandManage _mCmdManage = null;
	private DataManage mDataManage = null;
	/**
	 * Static, so every helper shares the log most recently created by initialize.
	 */
	private static LogHelper _myLog = null;
	private IntentFilter commandFilter = null;
	/**
	 * Shared with the tool proxy; every command path takes it around its send.
	 */
	private Lock mCommandLock = new ReentrantLock();
	private String _strModel = "";
	private String _strManufacture = "";
	private String _strLocalFilePath = null;
	private boolean _bIsInitialize = false;
	private boolean _isConnected = false;
	private boolean _isSwipeCard = false;
	private boolean _isDeviceConnected = false;
	private boolean _isBroadcastHeadset = false;
	private boolean _isHeadsetPlugIn = false;
	private boolean _bEnableSaveLog = false;
	private boolean _bVerboseLogging = false;
	private boolean _cardProcessingMsgSent=false;

	private int _iOldVolume = 0;
	private int _iOldRingerLvl = 0;
	private int nTimeoutToSwipeCard = 20;
	private static Method mRegisterMediaButtonEventReceiver;
	private static Method mUnregisterMediaButtonEventReceiver;
	private AudioManager audioManager;
	private ComponentName mRemoteControlResponder;
	private Context mContext;
	/**
	 * Volatile because these flags are read by the connect thread and by auto-config callbacks as
	 * well as the caller's thread.
	 */
	private volatile boolean isAutoconfigRunning = false;
	private volatile boolean isFirmwareUpdateRunning = false;
	private uniMagReaderToolProxy myToolProxy=null;
	/**
	 * Set by a successful load, a caller-supplied profile or an auto-config result; checkStatus
	 * and toTryToConnect refuse to act while it is false.
	 */
	private boolean bXMLInitializedOkay = false;
	private int SDKMajorVersion = 3;
	private int SDKMinorVersion = 0;
	private AutoConfigAdapter autoConfigProxy = null;

	/**
	 * Ignored once the adapter has been dropped by stopAutoConfig. A found profile is applied and
	 * reported as completed. Without one, a file-based search only reports the timeout, while a
	 * search restores the snapshot profile before reporting.
	 */
	public void reportConfig(ConfigParameter config,boolean fromFile)
	{
		if (autoConfigProxy==null)
			return;
		autoConfigProxy.setThreadStoped();
		isAutoconfigRunning = false;
		if (myToolProxy!=null)
		{
			myToolProxy.msgHeadsetPlugIn();
		}
		if (config != null)
		{
			try
			{
				copyConfigFromAutoResult(config);
				bXMLInitializedOkay = true;
				myAutoConfigMsg=null;
				_mCmdManage.setConfigParams(_myConfigParams);
				if (myToolProxy!=null)
				{
					myToolProxy.setCfgParas(_myConfigParams);
				}
				refreshWavParserConfigParams();
				_cbMagReaderMsg.onReceiveMsgAutoConfigCompleted(_myConfigParams);
			} catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
		else
		{
			if (fromFile)
			{
				_cbMagReaderMsg.onReceiveMsgTimeout("Your phone is not supported and you can try Auto Config.");
			}
			else
			{
				if (profile_original!=null)
				{
					_myConfigParams = profile_original;
					_mCmdManage.setConfigParams(_myConfigParams);
					if (myToolProxy!=null)
					{
						myToolProxy.setCfgParas(_myConfigParams);
					}
					refreshWavParserConfigParams();
				}
				_cbMagReaderMsg.onReceiveMsgTimeout("Auto Config failed and you can try again.");
			}
		}
	}
	
	/**
	 * Waits 500 ms before connecting; passing true skips toTryToConnect's connected and plugged-in
	 * checks. An interrupt abandons the attempt.
	 */
	private Runnable doToConnect = new Runnable()
	{
		@Override
		public void run()
		{
			try
			{
				Thread.sleep(500);
				toTryToConnect(true);
			} catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}
	};

	public void reportCurrentTestingConfig(ConfigParameter config)
	{}
	public void reportProgress(int percentage)
	{
		if (_cbMagReaderMsg != null)
			_cbMagReaderMsg.onReceiveMsgAutoConfigProgress(percentage);
	}
	/**
	 * A new profile is created only when none exists. Otherwise fields that ConfigParameter does
	 * not carry keep their previous values.
	 */
	private void copyConfigFromAutoResult(ConfigParameter config){
		if ( _myConfigParams == null )
		{
			_myConfigParams = new StructConfigParameters();
		}
		_myConfigParams.setDirectionOutputWave(config.getOutputWaveDirection());
		_myConfigParams.setFrequenceInput(config.getInputFrequency());
		_myConfigParams.setFrequenceOutput(config.getOutputFrequency());
		_myConfigParams.setWaveDirection(config.getInputWaveDirection());

		_myConfigParams.sethighThreshold(config.getDataHighThreshold());
		_myConfigParams.setlowThreshold(config.getDataLowThreshold());
		_myConfigParams.setBaudRate(config.getBaudRate());

		_myConfigParams.setMin(config.getMinSampleCount());
		_myConfigParams.setMax(config.getMaxSampleCount());
		_myConfigParams.setPreAmbleFactor(config.getPreambleFactor());

		_myConfigParams.setRecordBufferSize(config.getReadBufferSize());
		_myConfigParams.setRecordReadBufferSize(config.getAudioRecordBufferSize());
		_myConfigParams.setShuttleChannel(config.getShuttleChannel());
		_myConfigParams.setForceHeadsetPlug(config.getForceHeadsetPlug());
		_myConfigParams.setUseVoiceRecognition(config.getUseVoiceRecognition());

		_myConfigParams.setModelNumber(config.getModel());
		_myConfigParams.setVolumeLevelAdjust(config.getVolumeLevelAdjust());
	}
	/**
	 * Unit 1 maps to UM_OR_PRO, 2 to UM_II and 4 to SHUTTLE. Any other value sends a type query,
	 * which may be refused by checkStatus, and returns UNKNOWN at once, so callers must ask again
	 * after the reply arrives.
	 */
	public uniMagReader.ReaderType getAttachedReaderType()
	{
		switch (StateMachine.uniMagUnit)
		{
		case 1:
			return uniMagReader.ReaderType.UM_OR_PRO;
		case 2:
			return uniMagReader.ReaderType.UM_II;
		case 4:
			return uniMagReader.ReaderType.SHUTTLE;
		default:
			sendCommandGetAttachedReaderType();
			return uniMagReader.ReaderType.UNKNOWN;
		}
	}
	/**
	 * A null reader type gives null, and no loaded profile gives UNSUPPORTED.
	 */
	public uniMagReader.SupportStatus getSupportStatus(uniMagReader.ReaderType readerType)
	{
		if (readerType==null)
			return null;
		if (_myConfigParams==null)
			return uniMagReader.SupportStatus.UNSUPPORTED;
		else
			return _myConfigParams.querySupportStatus(readerType);
	}
	
	/**
	 * Requires a loaded profile.
	 */
	public byte getShuttleChannel()
	{
		return _myConfigParams.getShuttleChannel();
	}

	private boolean bTestModeForAutoConfig = false;
	public void reportProgress(int percent, double result, String profileName)
	{
		if (_cbMagReaderMsg != null)
		{
			_cbMagReaderMsg.onReceiveMsgAutoConfigProgress(percent, result,
					profileName);
		}
	}
	public boolean isCardProcessingMsgSent()
	{
		return _cardProcessingMsgSent;
	}
	/**
	 * Sets the flag that startSwipeCard resets, so isCardProcessingMsgSent tells whether this
	 * swipe has already been announced.
	 */
	public void sendMsgCardDataProcessing()
	{
		_cardProcessingMsgSent=true;
		_cbMagReaderMsg.onReceiveMsgProcessingCardData();
	}
}
