/*
 * Drives command exchanges with the reader. Each send method records the command kind in the
 * shared static StateMachine fields and stores the hex payload in _strCommandData. It then
 * restarts data retrieval, waits _mSleepTimers ms and hands the payload to CommandManageHelper,
 * which frames it according to StateMachine.commandID. An optional TimerManageAll check is started
 * afterwards. setReaderHelper and setConfigParams must be called before sending, since logging,
 * the firmware flag and frame building all use what they store.
 */
package IDTech.MSR.uniMag.UniMagTools;

import IDTech.MSR.XMLManager.StructConfigParameters;
import IDTech.MSR.uniMag.DataRetrieve;

import android.content.Context;
import android.util.Log;

public class CommandManage
{
	/**
	 * The fields start as null, so each null check here always creates the collaborator;
	 * TimerManageAll is given this manager and the callback.
	 */
	public CommandManage(uniMagReaderToolsMsg _callback,Context ctx)
	{
		if (this._myCmdHelper == null)
		{
			this._myCmdHelper = new CommandManageHelper(ctx );
		}
		
		if (this._myDataRetrieve == null)
		{
			this._myDataRetrieve = new DataRetrieve(ctx);
		}
		
		if(this._myTimerManage==null)
		{
		    this._myTimerManage = new TimerManageAll(this,_callback);
		}
	}
	
	/****************************************************************************/
	public void setReaderHelper(uniMagSDKToolsHelper _readerHelper)
	{
		// Until this is called mReaderHelper is null, and every method that logs or forwards
		// through it would throw NullPointerException.
		this.mReaderHelper = _readerHelper;
	}
	
	public void setFirmwareUpdateRunning(boolean bFWRunning)
	{
		this.mReaderHelper.setFirmwareUpdateRunning(bFWRunning);
	}
	
	public void sendCommandSetBaudRate(boolean enableTimer)
	{
		this.mReaderHelper.ShowVerboseLogInto("CommandManager>>>>try connect by command","sendCommandSetBaudRate" );
		this._strCommandData = "02534101";
		
		// Retrieval is started before the pause and the send without first being cancelled, unlike
		// both sendCommandByString overloads.
		_myDataRetrieve.RetrieveData();
		this.SleepHere();
		
		// commandID 6 must be set before the helper call, because the helper chooses the baud-rate
		// framing by reading StateMachine.commandID.
		StateMachine.setBaudRateState=false;
		StateMachine.commandRequireType = 1;
		StateMachine.commandID = 6; // set baud rate
		this._myCmdHelper.sendCommandByString(this._strCommandData);
		
		if(enableTimer)
		{
			this._myTimerManage.startTimerCheck(this._mxTryTimes,5000);// 5 s
		}
	}
	
	public void cancelSendCommand()
	{
		this.mReaderHelper.ShowVerboseLogInto("CommandManager>>>>cmdUnknown", ">>>>>>cancelSendCommand");
		// The senders call this first and then overwrite commandID, so the 5 set here survives
		// only when cancelling on its own.
		StateMachine.commandID=5; // unknown command
		this._myCmdHelper.cancelSendCommand();
		this._myDataRetrieve.cancelRetrieveData();
	}
	
	public void cancelPowerupUnimag(boolean bKeepTimer)
	{
		// With bKeepTimer true a running timer check keeps going and only retrieval is stopped.
		if (!bKeepTimer)
		{
			this.cancelTimerManage();
		}

		this._myDataRetrieve.cancelRetrieveData();
	}
	/****************************************************************************/
	public boolean sendCommandGetVersion(boolean enableTimer)
	{
		// Order matters: cancelling resets commandID to 5, so the new ID must be assigned after it
		// and before sendCommandByString.
		this.cancelSendCommand();
		StateMachine.commandRequireType = 2;
		StateMachine.commandID = 7; // get version
		_strCommandData = "02522203";
		this.sendCommandByString(enableTimer);
		return true;
	}
	
	public boolean sendCommandGetChallenge(boolean enableTimer)
	{
		this.cancelSendCommand();
		StateMachine.commandRequireType = 2;
		StateMachine.commandID = 10; // get challenge
		_strCommandData = "02528003";
		this.sendCommandByString(enableTimer);
		return true;
	}


	public boolean sendCommandEnterBootloadMode(String strDataEncrpted,boolean enableTimer)
	{
		this.cancelSendCommand();
		StateMachine.commandRequireType = 2;
		StateMachine.commandID = 11; // enter bootloader mode
		// With null, _strCommandData keeps whatever the previous command left, and that payload is
		// sent again.
		if (strDataEncrpted != null)
		{
			_strCommandData = "02537009FF" + strDataEncrpted + "03";
		}
		this.sendCommandByString(enableTimer);
		return true;
	}
	
	public boolean sendCommandDownloadBINBlock(String hexData,boolean enableTimer)
	{
		this.cancelSendCommand();
		StateMachine.commandRequireType = 3;
		StateMachine.commandID = 8; // download bin block

		// With null the previous payload is resent; the value is sent as given, with no packaging
		// beyond what the helper adds.
		if (hexData != null)
		{
			_strCommandData = hexData;
		}
         Log.d("****~~~***", "sendCommandDownloadBINBlock="+_strCommandData);
        mReaderHelper.WriteLogIntoFile(_strCommandData);
		// The timer is off in this call so that the 10 s check below, with a try count of 2,
		// replaces the 4 s single-try check of the two-argument send.
		this.sendCommandByString(false,false);
		if(enableTimer)
		{
			this._myTimerManage.startTimerCheck(this._mxTryTimes,10000);// 10 s
		}
		
		return true;
	}
	
	public boolean sendCommandEndDownloadBINBlock(String hexData,boolean enableTimer)
	{
		this.cancelSendCommand();
		StateMachine.commandRequireType = 4;
		StateMachine.commandID = 9; // end download bin block
		
		if (hexData != null)
		{
			_strCommandData = hexData;
		}
        mReaderHelper.WriteLogIntoFile(_strCommandData);
		this.sendCommandByString(false,false);
		if(enableTimer)
		{
			this._myTimerManage.startTimerCheck(this._mxTryTimes,10000);// 10 s
		}
		
		return true;
	}

	public void sendCommandByString(boolean enableTimer)
	{
		// Cancelling and then restarting retrieval gives each command a fresh start; the helper
		// overload used here never takes the block framing.
		this._myDataRetrieve.cancelRetrieveData();
		_myDataRetrieve.RetrieveData();

		this.SleepHere();
		_myCmdHelper.sendCommandByString(_strCommandData);

		if(enableTimer)
		{
			this._myTimerManage.startTimerCheck(_mxTryTimes,4000);// 4s
		}
	}
	
	public void sendCommandByString(boolean enableTimer, boolean blockformat)
	{
		this._myDataRetrieve.cancelRetrieveData();

		this.mReaderHelper.ShowVerboseLogInto("CommandManager>>>>RetrieveData",">>>>>sendCommandByString ");

		_myDataRetrieve.RetrieveData();

		this.SleepHere();
		_myCmdHelper.sendCommandByString(_strCommandData, blockformat);

		if(enableTimer)
		{
			// This overload always passes a try count of 1, not _mxTryTimes.
			this._myTimerManage.startTimerCheck(1,4000);// 4s
		}
	}
/*******************************************************************/
	
	public void msgCommandTimeout(int commandID,int errCode)
	{
		// Forwards to the reader helper, so it also needs setReaderHelper to have been called.
		mReaderHelper.msgCommandTimeout(commandID,errCode);
	}
	
	
	
	public void setConfigParams(StructConfigParameters strCfgParams)
	{
		if (this._myCmdHelper != null)
		{
			this._myCmdHelper.setConfigParams(strCfgParams);
		}
		
		if (this._myDataRetrieve != null)
		{
			this._myDataRetrieve.setConfigParams(strCfgParams);
		}
	}
	
	public void setWaveParser(wavParser _wp)
	{
		if (this._myDataRetrieve != null)
		{
			this._myDataRetrieve.setWaveParser(_wp);
		}
	}

	private void SleepHere()
	{
		try
		{
			// An interrupt ends the pause early; the exception is only printed and the send that
			// follows still happens.
			Thread.sleep(_mSleepTimers);
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
	}
	
	private void cancelTimerManage()
	{
		this._myTimerManage.stopTimer();
	}
/*******************************************************************/
	private uniMagSDKToolsHelper mReaderHelper=null;
	private CommandManageHelper _myCmdHelper = null;
	private DataRetrieve _myDataRetrieve = null;
	private TimerManageAll _myTimerManage = null;
/*******************************************************************/
	private String _strCommandData = null;
	/**
	 * Try count handed to most timer checks; _mSleepTimers is the pause in milliseconds before
	 * each send.
	 */
	private int _mxTryTimes = 2;
	private int _mSleepTimers = 700;
}
