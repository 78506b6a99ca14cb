/*
 * Times out reader commands with a repeating java.util.Timer, and retries or ends them on each
 * tick according to the shared StateMachine.commandID. startTimerCheck sets a retry limit and
 * schedules TimerTaskManage, which runs on the timer thread. Each tick calls ProcessTryAgain while
 * _nTry2Check is below the limit, then ProcessTimeout once it reaches the limit. For command 2,
 * when a test version is configured, the output wave direction is flipped for extra tries. The
 * retry counter, the timer field and the headset flag are shared by the caller-facing methods and
 * the timer thread, and both act through CommandManage and the uniMagReaderMsg callback.
 */
package IDTech.MSR.uniMag;

import IDTech.MSR.XMLManager.StructConfigParameters;

import android.os.Build;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

/*----------------------------------------------------------------------------
 * TimerManageAll
 * The Timer manage class is used to handle unimag's timeout.
 --------------------------------------------------------------------------*/
public class TimerManageAll
{
	// Define Timer name 
	String strTimerName = "Timer";

	/**
	 * Timer manage constructor
	 * CommandManage _CM : command's manage.
	 * uniMagReaderMsg _callback: receive message listener.
	 */
	public TimerManageAll(CommandManage _CM,uniMagReaderMsg _callback) {
		// myCM sends, cancels and continues every command; the callback receives the timeout notes
		// and command results.
		myCM = _CM;
		_cbMagReaderMsg = _callback;
	}
	
	/**
	 * Set Timer name.
	 * String strTimerName: Timer name.
	 */
	public void setTimerName(String strTimerName){
		// The name is only read when a Timer is created, so a timer that is already running keeps
		// its old name.
		this.strTimerName = strTimerName;
	}
	
	/**
	 * Start Timer check. 
	 * int tryTimes: the try number before time out.
	 */
	public void startTimerCheck(int tryTimes){
		_nTry2CheckMaxTimers = tryTimes;
		// With tryTimes 2, ticks come at 4 s and 9 s (retries) and 14 s (timeout), unless a retry
		// stops the timer first.
		startTimer(4000, 5000);
	}
	
	/**
	 * Start Timer check. 
	 * int tryTimes: the try number before time out.
	 * int delays: the delay time to run.
	 */
	public void startTimerCheck(int tryTimes, int delays){
		_nTry2CheckMaxTimers = tryTimes;
		// The same value is used as both the first delay and the period.
		startTimer(delays, delays);
	}
	
	/**
	 * Stop Timer if not Timeout or operations end.
	 */
	public synchronized void stopTimer(){
		_nTry2Check=0;
		if(null != mTimoutTimer){
			// Clearing the field to null is the signal that the task and both Process methods
			// check before acting.
			mTimoutTimer.cancel();
			mTimoutTimer = null;
		}
	}
	
	// Start Timer Task (first run after milliscond, then every delay)
	private synchronized void startTimer(int milliscond, int delay){
		_nTry2Check=0;
		if(null == mTimoutTimer){
			mTimoutTimer=new Timer(strTimerName);
			mTimoutTimer.schedule(new TimerTaskManage(), milliscond, delay);
		}else{
			// stopTimer runs in the same thread on the reentrant lock and leaves the field null,
			// so the inner branch replaces the old timer.
			stopTimer();
			if(null == mTimoutTimer){
				mTimoutTimer=new Timer(strTimerName);
				mTimoutTimer.schedule(new TimerTaskManage(), milliscond, delay);
			}
		}
	}
	
	// Timer Task
	private class TimerTaskManage extends TimerTask 
	{ 
		/**
		 * Runs on the timer thread without the lock, so it reads the counter and timer field
		 * unsynchronized.
		 */
		public void run()
		{ 
			// Timer try again if time out.
			if( _nTry2Check < _nTry2CheckMaxTimers){
				if(null != mTimoutTimer){
					ProcessTryAgain();
					_nTry2Check++;
					
				}
			}else if( _nTry2Check >= _nTry2CheckMaxTimers){
				
				if(null != mTimoutTimer){
					
					
					StructConfigParameters params = myCM.getReaderHelper().getConfParams();
					
					// For command 2 the counter may go past the limit, which gives extra tries.
					// With a limit of 2: counter 2 becomes 3, the direction flips and a retry is
					// sent. Counter 3 becomes 4 and another retry is sent. At counter 4 the else
					// branch runs.
					if (StateMachine.commandID == 2 &&
							_nTry2Check <= _nTry2CheckMaxTimers + 1 &&
							params.getVersionToTestOtherDirection() != null) {
						_nTry2Check++;
						
						// The flip happens only on the first extra try, not on the second.
						if (_nTry2Check == _nTry2CheckMaxTimers + 1) {
							Log.d("****~~~~****", "Reversing wave direction and Try 2 more times");
							// The flip applies only when the device release is at or after the
							// configured version (see isReleaseAtLeast).
							if (isReleaseAtLeast(params.getVersionToTestOtherDirection(), Build.VERSION.RELEASE)) {
								if (params.getDirectionOutputWave() == 0)
									params.setDirectionOutputWave((short)1);
								else
									params.setDirectionOutputWave((short)0);
								
								// params was changed in place, and this passes it back so that
								// later sends use the new direction.
								myCM.setConfigParams(params);
							}
						}
						
						ProcessTryAgain();
					}
					else {

						// The counter only exceeds the limit after the extra-try branch has run,
						// so this flip, under the same release test, undoes the earlier one before
						// the timeout is reported.
						if (StateMachine.commandID == 2 && _nTry2Check > _nTry2CheckMaxTimers) {
							if (isReleaseAtLeast(params.getVersionToTestOtherDirection(), Build.VERSION.RELEASE)) {
								if (params.getDirectionOutputWave() == 0)
									params.setDirectionOutputWave((short)1);
								else
									params.setDirectionOutputWave((short)0);
							}

							myCM.setConfigParams(params);
						}
						
						ProcessTimeout();
					}
				}
			}
		}
	}
	
	/**
	 * True when release is at or after version. Dot-separated parts are compared in turn, as
	 * numbers when both are numbers ("9" is before "10"), else as text ignoring case; a missing
	 * part counts as "0".
	 */
	private static boolean isReleaseAtLeast(String version, String release) {
		// Example: version "9", release "10" gives compare(9,10) = -1, so the result is true.
		// Version "8.1", release "8" pads "0"; "1" vs "0" gives 1, so the result is false.
		String[] v = version.split("\\.");
		String[] r = release.split("\\.");
		for (int i = 0; i < Math.max(v.length, r.length); i++) {
			String a = i < v.length ? v[i] : "0";
			String b = i < r.length ? r[i] : "0";
			// Limiting numeric parts to nine digits keeps parseInt within int range; longer or
			// non-digit parts are compared as text.
			int c = (a.matches("\\d{1,9}") && b.matches("\\d{1,9}"))
					? Integer.compare(Integer.parseInt(a), Integer.parseInt(b)) : a.compareToIgnoreCase(b);
			if (c != 0)
				return c < 0;
		}
		// When all parts are equal the release counts as at least the version.
		return true;
	}

	/**
	 * Process try again, when time out.
	 */
	private void ProcessTryAgain(){
		// Stays 0 for ids in the shared group below that have no mapping (9, 11 and 30).
		int nCurrentMsgCommandID = 0;
		byte[] strReturn = new byte[1];
		strReturn[0] = 0x00;
		
		switch(StateMachine.commandID){
		// Connecting
		case 1:
			// Only reconnects while not yet connected: the pending connect is cancelled first,
			// then a new one is started.
			if (!StateMachine.connectedState) {
				myCM.cancelConnectUnimag(true);
				myCM.connectUnimag(false);
			}
			break;
			
		// Set baud rate
		case 2:
			// If the baud rate is not yet confirmed, the command is re-sent. Otherwise timing ends
			// and power-up continues.
			if (!StateMachine.setBaudRateState)
			{
				myCM.cancelSendCommand();
				myCM.sendCommandSetBaudRate(false);
			}
			else
			{
				if (null != mTimoutTimer ) {
					myCM.cancelSendCommand();
					stopTimer();
					_nTry2Check = 0;
					myCM.continuePowerup(false);
				}
			}
			break;
			
		// Swipe card
		case 8:
			if (null != mTimoutTimer ) {
				myCM.stopSwipeCard();
			}
			// Resetting the counter keeps the next tick in the retry branch instead of
			// ProcessTimeout.
			if ( 6 != StateMachine.commandRequireType ) {
				_cbMagReaderMsg.onReceiveMsgTimeout(strSwipeTimeoutNote);
			}
			_nTry2Check = 0;
			break;
			
		// Health check
		case 10:
			if (null != mTimoutTimer){
				myCM.sendCommandHealthCheck(false);
			}
			break;
			
		// Test swipe card
		case 23:
			Log.d("****~~~~****", "cmdTestSwipeCard 2 ");
			if (null != mTimoutTimer)
			{
				myCM.stopTestSwipeCard();
			}
			if ( 6 != StateMachine.commandRequireType ) {
				_cbMagReaderMsg.onReceiveMsgTimeout(strSwipeTimeoutNote);
			}
			_nTry2Check = 0;
			break;
			
		// Get attached reader type
		case 25:
			myCM.cancelSendCommand();
			// The sleep blocks the timer thread for 1 s, which delays later ticks.
			try { Thread.sleep(1000); } catch (InterruptedException e) { e.printStackTrace(); }
			myCM.sendCommandGetAttachedReaderType(true);
			break;
			
		case 3:
		case 4:
		case 6:
		case 7:
		case 9:
		case 11:
		case 12:
		case 13:
		case 14:
		case 15:
		case 16:
		case 17:
		case 18:
		case 19:
		case 20:
		case 21:
		case 22:
		case 24:
		case 30:
			// Maps the state-machine id to the message id passed to onReceiveMsgCommandResult.
			// These commands are not re-sent; the first retry tick ends them.
			if(3 == StateMachine.commandID)	nCurrentMsgCommandID = 1;
			if(4 == StateMachine.commandID)	nCurrentMsgCommandID = 2;
			if(22 == StateMachine.commandID)	nCurrentMsgCommandID = 16;
			if(24 == StateMachine.commandID)	nCurrentMsgCommandID = 102;
			if(6 == StateMachine.commandID) nCurrentMsgCommandID = 3;
			if(7 == StateMachine.commandID) nCurrentMsgCommandID = 4;
			if(13 == StateMachine.commandID) nCurrentMsgCommandID = 7;
			if(14 == StateMachine.commandID) nCurrentMsgCommandID = 8;
			if(15 == StateMachine.commandID) nCurrentMsgCommandID = 9;
			if(16 == StateMachine.commandID) nCurrentMsgCommandID = 10;
			if(17 == StateMachine.commandID) nCurrentMsgCommandID = 11;
			if(18 == StateMachine.commandID) nCurrentMsgCommandID = 12;
			if(19 == StateMachine.commandID) nCurrentMsgCommandID = 13;
			if(20 == StateMachine.commandID) nCurrentMsgCommandID = 14;
			if(21 == StateMachine.commandID) nCurrentMsgCommandID = 15;
			if(12 == StateMachine.commandID) nCurrentMsgCommandID = 6;
			
			Log.d("****~~~~****", "Timeout id = "+StateMachine.commandID);

			// AutoConfig
			if(myCM.getReaderHelper().getAutoConfigRunning()){
				
				// During auto-config only ids 7, 9 and 30 notify the helper. Timing stops either
				// way, and no result callback or power-up follows.
				if(7 == StateMachine.commandID) myCM.getReaderHelper().AutoConfigMsgTimeout(autoConfigMsg.cmdGetSettings,strCommandTimeout); 
                if(9 == StateMachine.commandID) myCM.getReaderHelper().AutoConfigMsgTimeout(autoConfigMsg.cmdGetPowerupString,strCommandTimeout); 
                if(30 == StateMachine.commandID) myCM.getReaderHelper().AutoConfigMsgTimeout(autoConfigMsg.cmdSetBaudRate,strCommandTimeout);
                if (null != mTimoutTimer ) {
                    myCM.cancelSendCommand();
                    stopTimer();
                }
                break;

			}else{
	
				if (null != mTimoutTimer ) {
					myCM.cancelSendCommand();
					stopTimer();
				}
				_nTry2Check = 0;
				strReturn = new byte[1];
				strReturn[0] = 0x00;
								
				// The result of a single zero byte is reported only while the headset flag is set.
				if(_isHeadsetPlugIn){
					_cbMagReaderMsg.onReceiveMsgCommandResult(nCurrentMsgCommandID, strReturn);
				}

				if(!myCM.getReaderHelper().getAutoConfigRunning()){
					myCM.continuePowerup(false);
				}

				break;				
			}
		default:
			// Any other id ends timing and continues power-up.
			if (null != mTimoutTimer)
			{
				myCM.cancelSendCommand();
				stopTimer();
			}
			_nTry2Check = 0;
			myCM.continuePowerup(false);
			break;
		}
	}
	
	/**
	 * Process when time out.
	 */
	private void ProcessTimeout(){
		byte[] strReturn = new byte[1];
		strReturn[0] = 0x00;
		
		switch(StateMachine.commandID){
		// Connecting
		case 1:
			// The first connect timeout falls back to a baud-rate attempt and marks it as tried.
			// The next timeout with id 1 takes the else branch and clears the mark.
			if (!StateMachine.isTriedSetBaudRate)
			{
				stopTimer();
				myCM.cancelConnectUnimag(true);
				_nTry2Check = 0;
				StateMachine.setBaudRateState = false;
				StateMachine.isTriedSetBaudRate = true;
				myCM.sendCommandSetBaudRate(true);
			}
			else
			{
				StateMachine.isTriedSetBaudRate = false;

				if (!StateMachine.setBaudRateState)
				{
					stopTimer();
					myCM.cancelConnectUnimag(true);
					_nTry2Check = 0;
					if (null != mTimoutTimer ) {
						myCM.cancelSendCommand();
						stopTimer();
					}
					_nTry2Check = 0;
					_cbMagReaderMsg.onReceiveMsgTimeout(strConnectTimeoutNote);
				}
				else
				{
					// The baud rate was confirmed, so the reader is marked connected with
					// uniMagUnit 2, and commandID is cleared to 0.
					StateMachine.commandRequireType = 0;
					
					StateMachine.setBaudRateState = true;
						
					StateMachine.uniMagUnit = 2;
					
					StateMachine.connectedState = true;

					StateMachine.commandID = 0;
					myCM.setConnected();			
				}
			}
			break;
			
		// Set baud rate
		case 2:
			if (null != mTimoutTimer ) {
				myCM.cancelSendCommand();
				stopTimer();
			}
			_nTry2Check = 0;
			// A baud-rate failure reports the connection note, not a command result.
			_cbMagReaderMsg.onReceiveMsgTimeout(strConnectTimeoutNote);
			break;
			
		// Swipe card
		case 8:
			if (null != mTimoutTimer ) {
				myCM.stopSwipeCard();
			}
			if ( 6 != StateMachine.commandRequireType ) {
				_cbMagReaderMsg.onReceiveMsgTimeout(strSwipeTimeoutNote);
			}
			_nTry2Check = 0;
			break;
			
		// Test swipe card
		case 23:
			Log.d("****~~~~****", "cmdTestSwipeCard 1 ");
			if (null != mTimoutTimer ) {
				myCM.stopTestSwipeCard();
			}
			if ( 6 != StateMachine.commandRequireType ) {
				_cbMagReaderMsg.onReceiveMsgTimeout(strSwipeTimeoutNote);
			}
			_nTry2Check = 0;
			break;
			
		case 3:
		case 4:
		case 6:
		case 7:
		case 9:
		case 10:
		case 11:
		case 12:
		case 13:
		case 14:
		case 15:
		case 16:
		case 17:
		case 18:
		case 19:
		case 20:
		case 21:
		case 22:
		case 24:
		case 30:
			// Unlike the retry path, this group also holds id 10, and it reports result id 0x00
			// instead of the mapped id.
			if (null != mTimoutTimer ) {
				myCM.cancelSendCommand();
				stopTimer();
			}
			_nTry2Check = 0;
			
			// AutoConfig
			if(myCM.getReaderHelper().getAutoConfigRunning()){
				
				if(7 == StateMachine.commandID) myCM.getReaderHelper().AutoConfigMsgTimeout(autoConfigMsg.cmdGetSettings,strCommandTimeout); 
                if(9 == StateMachine.commandID) myCM.getReaderHelper().AutoConfigMsgTimeout(autoConfigMsg.cmdGetPowerupString,strCommandTimeout); 
                if(30 == StateMachine.commandID) myCM.getReaderHelper().AutoConfigMsgTimeout(autoConfigMsg.cmdSetBaudRate,strCommandTimeout);
                break;

			}else{				
				strReturn = new byte[1];
				strReturn[0] = 0x00;
				
				Log.d("****~~~~****", "Timeout id = "+StateMachine.commandID);
				if(_isHeadsetPlugIn){
					_cbMagReaderMsg.onReceiveMsgCommandResult(0x00, strReturn);
				}
				myCM.continuePowerup(false);
				break;				
			}

		// Get attached reader type
		case 25:
			if (null != mTimoutTimer ) {
				myCM.cancelSendCommand();
				stopTimer();
			}
			strReturn = new byte[1];
			strReturn[0] = 0x00;
			if(_isHeadsetPlugIn){
				// A reader-type timeout reports message id 17 with a single zero byte.
				_cbMagReaderMsg.onReceiveMsgCommandResult(17, strReturn);
			}
			break;
			
		default:
			break;
		}
	}
	
	/**
	 * Headset plug in.
	 */
	public void msgHeadsetPlugIn() {
		// This flag gates every onReceiveMsgCommandResult call in this class.
		_isHeadsetPlugIn = true;
	}
	
	/**
	 * Headset plug out.
	 */
	public void msgHeadsetPlugOut() {
		_isHeadsetPlugIn = false;
	}

	// Class values 
	private Timer mTimoutTimer = null;
	private CommandManage myCM = null;
	private boolean _isHeadsetPlugIn = false;
	private int _nTry2Check = 0;
	/**
	 * Replaced on each startTimerCheck call; it is compared with _nTry2Check on every tick.
	 */
	private int _nTry2CheckMaxTimers = 2;
	private String strConnectTimeoutNote="Timeout error. Can't detect UniMag reader, please check the device connection.";
	private String strSwipeTimeoutNote="Timeout error. Please swipe card again.";
	private String strCommandTimeout="Auto config command timeout.";	
	private uniMagReaderMsg _cbMagReaderMsg = null;

}
