package IDTech.MSR.uniMag.UniMagTools;

import java.util.Timer;
import java.util.TimerTask;

/**
 * The firmware tool's command timer. Each tick without a reply sends the pending command again
 * (the same frame); when the tries are used up the command is stopped and the timeout reported:
 * a challenge through onReceiveMsgChallengeResult(201), a version through
 * onReceiveMsgCommandResult(3, {0}), the update's commands (bootloader, block, end) through
 * CommandManage.msgCommandTimeout with 301.
 */
public class TimerManageAll
{
	public TimerManageAll(CommandManage _CM, uniMagReaderToolsMsg _callback)
	{
		myCM = _CM;
		_cbMagReaderMsg = _callback;
	}

	/**
	 * tryTimes: how many times the command is sent again before the timeout; delays: ms between
	 * the ticks, the first one included.
	 */
	public void startTimerCheck(int tryTimes, int delays)
	{
		stopTimer();
		_nTry2CheckMaxTimers = tryTimes;
		mTimoutTimer = new Timer(strTimerName);
		mTimoutTimer.schedule(new TimerTaskManage(), delays, delays);
	}

	public void stopTimer()
	{
		_nTry2Check = 0;
		if (null != mTimoutTimer)
		{
			mTimoutTimer.cancel();
			mTimoutTimer = null;
		}
	}

	private class TimerTaskManage extends TimerTask
	{
		public void run()
		{
			// A tick already dispatched when stopTimer ran sees another (or no) timer and does
			// nothing.
			if (mTimoutTimer == null || myTimer != mTimoutTimer)
				return;
			if (_nTry2Check < _nTry2CheckMaxTimers)
			{
				_nTry2Check++;
				ProcessTryAgain();
			}
			else
			{
				ProcessTimeout();
			}
		}

		private final Timer myTimer = mTimoutTimer;
	}

	private void ProcessTryAgain()
	{
		switch (StateMachine.commandID)
		{
		case 6:
			if (!StateMachine.setBaudRateState)
				myCM.sendCommandSetBaudRate(false);
			break;
		case 7:
			myCM.sendCommandGetVersion(false);
			break;
		case 10:
			myCM.sendCommandGetChallenge(false);
			break;
		// null: the previous frame is sent again
		case 11:
			myCM.sendCommandEnterBootloadMode(null, false);
			break;
		case 8:
			myCM.sendCommandDownloadBINBlock(null, false);
			break;
		case 9:
			myCM.sendCommandEndDownloadBINBlock(null, false);
			break;
		default:
			break;
		}
	}

	private void ProcessTimeout()
	{
		int commandID = StateMachine.commandID;
		stopTimer();
		// This sets StateMachine.commandID back to 5, the id the tool helper marks for the update.
		myCM.cancelSendCommand();
		switch (commandID)
		{
		case 7:
			_cbMagReaderMsg.onReceiveMsgCommandResult(3, new byte[] { 0x00 });
			break;
		case 10:
			myCM.setFirmwareUpdateRunning(false);
			_cbMagReaderMsg.onReceiveMsgChallengeResult(201, null);
			break;
		case 8:
		case 9:
		case 11:
			myCM.msgCommandTimeout(StateMachine.commandID, 301);
			break;
		default:
			break;
		}
	}

	private String strTimerName = "Tools Timer";
	private Timer mTimoutTimer = null;
	private CommandManage myCM = null;
	private int _nTry2Check = 0;
	private int _nTry2CheckMaxTimers = 2;
	private uniMagReaderToolsMsg _cbMagReaderMsg = null;
}
