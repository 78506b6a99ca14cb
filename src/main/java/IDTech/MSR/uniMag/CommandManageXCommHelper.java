/*
 * Turns a command string into an 8-bit stereo square-wave signal and plays it through an
 * AudioTrack on a background thread. beginSendCommand stops any current send and starts a
 * ThreadToSendCommand, whose run sets a static running flag and calls CreateCommunicateWave. That
 * method maps characters to bytes with toByteArray, turns each pair into four pulse bursts from
 * the 24K or 48K builder, joins them, plays the result, and polls the flag until stopSendCommand
 * clears it or interrupts the thread. setConfigParams must be called before sending, because the
 * wave builder reads the output sample rate from it.
 */
package IDTech.MSR.uniMag;

import IDTech.MSR.XMLManager.StructConfigParameters;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.util.ArrayList;
import java.util.List;

public class CommandManageXCommHelper{
	
	/**
	 * The stored reference is read later on the send thread, so changing it during a send affects
	 * the rate used by the next wave built.
	 */
	public void setConfigParams(StructConfigParameters strCfgParams){
		myCfgParams = strCfgParams;
	}
	
	/**
	* send command (raw data)
	* @param	strCmd - raw data string
	* @param	bLooop - if repeatedly send it.
	* @param	direction - 1 inverts the output wave polarity
	* @return   void
	*/
	short directionOutput = 0;
	/**
	 * The direction is stored before the thread starts, so the wave builders on that thread see
	 * it: 1 swaps the polarity of every pulse frame, and any other value keeps the default.
	 */
	public synchronized void beginSendCommand(String strCmd, boolean bLooop, short direction)
	{
		directionOutput = direction;
		// stopSendCommand sets _mThreadPlay to null, so the loop below finds null and a new Thread
		// object is created, since a finished Thread cannot be started again.
		stopSendCommand();
		while (_mThreadPlay != null) {
			if (_mThreadPlay.isAlive()) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				_mThreadPlay = null;
				_mThreadPlay = new ThreadToSendCommand(strCmd, bLooop);
			}
			else break;
		}
		if (_mThreadPlay == null) _mThreadPlay = new ThreadToSendCommand(strCmd, bLooop);
		_mThreadPlay.start();
	}
	
	/**
	* send command (raw data)
	* @param	strCmd - raw data string
	* @param	bLooop - if repeatedly send it.
	* @return   void
	*/
	public synchronized void beginSendCommand(String strCmd, boolean bLooop)
	{
		// This overload leaves directionOutput at whatever value the last three-argument call set.
		stopSendCommand();
		while (_mThreadPlay != null) {
			if (_mThreadPlay.isAlive()) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				_mThreadPlay = null;
				_mThreadPlay = new ThreadToSendCommand(strCmd, bLooop);
			}
			else break;
		}
		if (_mThreadPlay == null) _mThreadPlay = new ThreadToSendCommand(strCmd, bLooop);
		_mThreadPlay.start();
	}
	
	/**
	* stop sending command
	* @return       void
	*/
	public synchronized void stopSendCommand()
	{
		try{
			// The interrupt wakes the send thread from its 10 ms sleep, and clearing the shared
			// flag ends its poll loop at the next check. Neither step waits for the thread to
			// finish.
			if(_mThreadPlay != null)
				_mThreadPlay.interrupt();
			ThreadStateOfXComm.stopRunning();
			_mThreadPlay = null;
		}catch(Exception ex){
			ThreadStateOfXComm.stopRunning();
			_mThreadPlay = null;
			ex.printStackTrace();
		}
		_mThreadPlay = null;
	}

	
	/**
	 * Holds one command and loop choice for a single send; a new instance is made for each
	 * beginSendCommand.
	 */
	private class ThreadToSendCommand extends Thread{
		String strCMD = null;
		boolean _bLoop = false;
		/**
		*<P>
		* create thread to send (raw data)command
        *</P>
        *<P>
        * @param _strCmd -(raw data) command to send
        * @param bLoop - if will repeatedly send it.
        *</P>
        */
		private ThreadToSendCommand(String _strCmd, boolean bLoop) {
			strCMD = _strCmd;
			_bLoop = bLoop;
			setName("SendCommand");
		}
		public void run() 
		{
			// The flag is set before the wave is built, so the poll loop in CreateCommunicateWave
			// keeps the track playing until it is cleared.
			ThreadStateOfXComm.startRunning();
			CreateCommunicateWave(strCMD, _bLoop);
		}
	}
	
	/**
	 * The current send thread, or null when none has been started since the last stop.
	 */
	private Thread _mThreadPlay = null;
	private StructConfigParameters myCfgParams = null;
	
	
	/**
	* create wave stream to play for send command
	* @param	strData	-	command data of raw
	* @param  	bLoop	-	if loop play
	* @return	void
	*/
	private void CreateCommunicateWave(String strData, boolean bLoop)
	{
		int iStreamType = AudioManager.STREAM_MUSIC;
		int iSampleRateInHz = myCfgParams.getFrequenceOutput();
		// In 8-bit stereo each sample frame is two bytes (left, right), so every byte count below
		// is twice the frame count.
		int iChannelConfig =  AudioFormat.CHANNEL_CONFIGURATION_STEREO;
		int iAudioFormat = AudioFormat.ENCODING_PCM_8BIT;
		int iMode = AudioTrack.MODE_STATIC;

		byte[]  _data = toByteArray(strData);
		List<byte []> _listWaveData = new ArrayList<byte [] >();
		if( _data != null ){
			// Characters are taken in pairs, so an odd trailing character is dropped.
			for(int i = 0; i < (_data.length / 2); i++)
			{
				byte _data1 = _data[2 * i];
				byte _data2 = _data[2 * i + 1];

				// Each hex value is split into two 2-bit symbols, bits 0-1 and bits 2-3. For "3a":
				// '3' gives low1=3, high1=0; 'a' (1010) gives low2=2, high2=2.
				byte low1 = (byte) (_data1 & 0x03);
				byte high1 = (byte)((_data1 >> 2) & 0x03);
				byte low2 = (byte)(_data2 & 0x03);
				byte high2 = (byte)((_data2 >> 2) & 0x03);

				// The high nibble is 0 for a hex digit, 7 for 'p' and 15 for any other character,
				// following toByteArray.
				byte highFlag1 = (byte)((_data1 >> 4) & 0x0F);
				byte highFlag2 = (byte)((_data2 >> 4) & 0x0F);


				if(highFlag2 == 0 && highFlag1 == 0)
				{
					byte[] tmpLow1 = getWaveBufferDataByFlag(low1, iSampleRateInHz);
					byte[] tmpHig1 = getWaveBufferDataByFlag(high1, iSampleRateInHz);
					byte[] tmpLow2 = getWaveBufferDataByFlag(low2, iSampleRateInHz);
					byte[] tmpHig2 = getWaveBufferDataByFlag(high2, iSampleRateInHz);

					// The second character's symbols go first, low before high, so "3a" plays the
					// symbols 2, 2, 3, 0.
					_listWaveData.add(tmpLow2);
					_listWaveData.add(tmpHig2);
					_listWaveData.add(tmpLow1);
					_listWaveData.add(tmpHig1);
				}else{
					// A pair holding any non-hex character is OR-ed into one flag: 'p' with a hex
					// digit or with 'p' gives 7, and any other character gives 15. That wave is
					// added four times, so every pair yields four segments.
					highFlag2 |= highFlag1;
					byte[] tmp = getWaveBufferDataByFlag(highFlag2, iSampleRateInHz);
					_listWaveData.add(tmp);
					_listWaveData.add(tmp);
					_listWaveData.add(tmp);
					_listWaveData.add(tmp);
				}

			}
		}
		int totaoLen = 0; int totaoLenEx = 0;
		// An empty or one-character string adds nothing, so the method returns before any
		// AudioTrack is created.
		if( _listWaveData.size() <= 0 )	return;
		for(int i = 0; i < _listWaveData.size(); i++)
		{
			totaoLen += _listWaveData.get(i).length;
		}
		byte[] realBuffer = new byte[totaoLen];
		for(int i = 0; i < _listWaveData.size(); i++)
		{
			System.arraycopy(_listWaveData.get(i), 0, realBuffer, totaoLenEx, _listWaveData.get(i).length);
			totaoLenEx += _listWaveData.get(i).length;
		}
		_listWaveData.clear();
		_listWaveData = null;

		// In static mode the buffer size is the whole wave, and the data must be written before
		// play.
		AudioTrack audioTrack = new AudioTrack(iStreamType, iSampleRateInHz, iChannelConfig, iAudioFormat, realBuffer.length, iMode);
		audioTrack.setStereoVolume(AudioTrack.getMaxVolume(), AudioTrack.getMaxVolume());
		audioTrack.write(realBuffer, 0, realBuffer.length);

		// Loop points are counted in frames, so length/2 covers the whole buffer; -1 repeats it
		// without end.
		if( bLoop ) audioTrack.setLoopPoints(0, realBuffer.length / 2, -1);

		audioTrack.play();
		boolean bwait = false;
		bwait = ThreadStateOfXComm.isRunning();
		// keep playing until stopRunning() is called or the thread is interrupted
		while( bwait )
		{
			try {
				Thread.sleep(10);
				bwait = ThreadStateOfXComm.isRunning();
			} catch (InterruptedException e) {
				bwait = false;
			}
		}
		

		if(audioTrack != null) {
			audioTrack.stop();
			audioTrack.release();
		}
		audioTrack = null;
	}
	
	/**
	 * Maps each character to one byte rather than two characters to a byte. A hex digit keeps its
	 * value in the low nibble; 'p' becomes 0x7F and any other character 0xFF, because
	 * Character.digit returns -1 and -1 & 0x0F is 0x0F. A null string throws.
	 */
	private byte[] toByteArray(String hexString){
		if(hexString == null)
			throw  new IllegalArgumentException("this hexString must not be empty");

		// Lowercasing lets the range checks below accept upper-case hex digits.
		hexString = hexString.toLowerCase();
		final byte[] byteArray = new byte[hexString.length()];
		int i = 0;
		for(int j = 0; j < byteArray.length; j++, i++){
			byteArray[j] = (byte)(Character.digit(hexString.charAt(i), 16) & 0x0F);
			if((hexString.charAt(i) >= '0' && hexString.charAt(i) <= '9') || 
					(hexString.charAt(i) >= 'a' && hexString.charAt(i) <= 'f')){
				
			}else if((hexString.charAt(i) == 'p')){
				byteArray[j] = (byte) (byteArray[j] | 0x70);
			}else{
				byteArray[j] = (byte) (byteArray[j] | 0xF0);
			}
		}
			
		return  byteArray;
	}
	
	private byte[] getWaveBufferDataByFlag(byte flag, int freqOutput)
	{
		// Only 24000 selects the 24K table; any other rate uses the 48K table.
		switch(freqOutput)
		{
		case 24000:
			return getWaveBufferDataByFlag24K(flag);
		case 48000:
			return getWaveBufferDataByFlag48K(flag);
		default:
			return getWaveBufferDataByFlag48K(flag);
		}
	}
	
	/**
	 * Builds one tone per flag at 48000 frames/s, repeated 10 times. In the general layout, one
	 * cycle is a centre frame, n positive frames, a centre frame and n negative frames: 2+2n
	 * frames. Flag 0 (n=9) gives 20 frames, or 2400 Hz; flag 1 gives 3000 Hz, flag 2 about 3429 Hz
	 * and flag 3 4000 Hz.
	 */
	private byte[] getWaveBufferDataByFlag48K(byte flag)
	{
		int pluseNum = 9;
		int Repeat = 10;
		// In unsigned 8-bit PCM, 0x80 is the midpoint, -1 (0xFF) is near the top and 1 is near the
		// bottom, so each pulse frame drives left and right in opposite directions.
		byte[] startFrame = {(byte)0x80, (byte)0x80};
		byte[] positiveFrame = {-1, 1};
		byte[] negativeFrame = {1, -1};
		
		if(directionOutput == 1){
			positiveFrame[0] = 1;
			positiveFrame[1] = -1;
			negativeFrame[0] = -1;
			negativeFrame[1] = 1;
		}

		switch(flag)
		{
		case 0: pluseNum = 9; break;
		case 1: pluseNum = 7; break;
		case 2: pluseNum = 6; break;
		case 3: pluseNum = 5; break;
		// Flag 7 leaves out the leading centre frame and gives an odd cycle of 15 frames (3200
		// Hz), which the 2+2n layout cannot produce.
		case 7: 
			pluseNum = 7;
			int writePos = 0;
			byte[] realBuffer = new byte[startFrame.length + 
			                             positiveFrame.length * pluseNum + 
			                             negativeFrame.length * pluseNum];
			for(int i = 0; i < pluseNum; i++){
				System.arraycopy(positiveFrame, 0, realBuffer, writePos, positiveFrame.length);
				writePos += positiveFrame.length;
			}
			System.arraycopy(startFrame, 0, realBuffer, writePos, startFrame.length);
			writePos += startFrame.length;
			for(int i = 0; i < pluseNum; i++){
				System.arraycopy(negativeFrame, 0, realBuffer, writePos, negativeFrame.length);
				writePos += negativeFrame.length;
			}
			writePos = 0;
			byte[] _realBufferWithPeriods = new byte[realBuffer.length * Repeat];
			for(int i = 0; i < Repeat; i++)
			{
				System.arraycopy(realBuffer, 
						0, 
						_realBufferWithPeriods, 
						writePos, 
						realBuffer.length);
				writePos += realBuffer.length;
			}
			return _realBufferWithPeriods;
		// Flag 15 gives 24 frames per cycle, or 2000 Hz.
		case 15: pluseNum = 11; break;
		// CreateCommunicateWave passes only 0-3, 7 and 15, and every one of these has a case here.
		default: return null;
		}
		
		int writePos = 0;
		byte[] realBuffer = new byte[startFrame.length * 2 + 
		                             positiveFrame.length * pluseNum + 
		                             negativeFrame.length * pluseNum];
		
		System.arraycopy(startFrame, 0, realBuffer, 0, startFrame.length);
		writePos = startFrame.length;
		for(int i = 0; i < pluseNum; i++){
			System.arraycopy(positiveFrame, 0, realBuffer, writePos, positiveFrame.length);
			writePos += positiveFrame.length;
		}
		System.arraycopy(startFrame, 0, realBuffer, writePos, startFrame.length);
		writePos += startFrame.length;
		for(int i = 0; i < pluseNum; i++){
			System.arraycopy(negativeFrame, 0, realBuffer, writePos, negativeFrame.length);
			writePos += negativeFrame.length;
		}
		
		writePos = 0;
		byte[] _realBufferWithPeriods = new byte[realBuffer.length * Repeat];
		for(int i = 0; i < Repeat; i++)
		{
			System.arraycopy(realBuffer, 
					0, 
					_realBufferWithPeriods, 
					writePos, 
					realBuffer.length);
			writePos += realBuffer.length;
		}
		
		return _realBufferWithPeriods;
	}
	
	/**
	 * The same layout at 24000 frames/s. The counts give the 48K tones for flags 0, 1, 2, 3 and
	 * 15: for example, flag 0 (n=4) gives 10 frames, or 2400 Hz. Flag 7 (n=6) gives 14 frames,
	 * about 1714 Hz.
	 */
	private byte[] getWaveBufferDataByFlag24K(byte flag)
	{
		int pluseNum = 9;
		int Repeat = 10;
		byte[] startFrame = {(byte)0x80, (byte)0x80};
		byte[] positiveFrame = {-1, 1};
		byte[] negativeFrame = {1, -1};
		
		if(directionOutput == 1){
			positiveFrame[0] = 1;
			positiveFrame[1] = -1;
			negativeFrame[0] = -1;
			negativeFrame[1] = 1;
		}
		
		switch(flag)
		{
			case 0: pluseNum = 4; break;
			case 1: pluseNum = 3; break;
			// Flag 2 uses the short layout, 7 frames (about 3429 Hz), which matches the 14 frames
			// of flag 2 at 48K.
			case 2: 
				pluseNum = 3;
				int writePos = 0;
				byte[] realBuffer = new byte[startFrame.length + 
				                             positiveFrame.length * pluseNum + 
				                             negativeFrame.length * pluseNum];
				for(int i = 0; i < pluseNum; i++){
					System.arraycopy(positiveFrame, 0, realBuffer, writePos, positiveFrame.length);
					writePos += positiveFrame.length;
				}
				System.arraycopy(startFrame, 0, realBuffer, writePos, startFrame.length);
				writePos += startFrame.length;
				for(int i = 0; i < pluseNum; i++){
					System.arraycopy(negativeFrame, 0, realBuffer, writePos, negativeFrame.length);
					writePos += negativeFrame.length;
				}
				writePos = 0;
				byte[] _realBufferWithPeriods = new byte[realBuffer.length * Repeat];
				for(int i = 0; i < Repeat; i++)
				{
					System.arraycopy(realBuffer, 
							0, 
							_realBufferWithPeriods, 
							writePos, 
							realBuffer.length);
					writePos += realBuffer.length;
				}
				return _realBufferWithPeriods;
			case 3: pluseNum = 2; break;
			case 7: pluseNum = 6; break;
			case 15: pluseNum = 5; break;
			default: return null;
			}
		
		
		int writePos = 0;
		byte[] realBuffer = new byte[startFrame.length * 2 + 
		                             positiveFrame.length * pluseNum + 
		                             negativeFrame.length * pluseNum];
		
		System.arraycopy(startFrame, 0, realBuffer, 0, startFrame.length);
		writePos = startFrame.length;
		for(int i = 0; i < pluseNum; i++){
			System.arraycopy(positiveFrame, 0, realBuffer, writePos, positiveFrame.length);
			writePos += positiveFrame.length;
		}
		System.arraycopy(startFrame, 0, realBuffer, writePos, startFrame.length);
		writePos += startFrame.length;
		for(int i = 0; i < pluseNum; i++){
			System.arraycopy(negativeFrame, 0, realBuffer, writePos, negativeFrame.length);
			writePos += negativeFrame.length;
		}
		
		writePos = 0;
		byte[] _realBufferWithPeriods = new byte[realBuffer.length * Repeat];
		for(int i = 0; i < Repeat; i++)
		{
			System.arraycopy(realBuffer, 
					0, 
					_realBufferWithPeriods, 
					writePos, 
					realBuffer.length);
			writePos += realBuffer.length;
		}
		
		return _realBufferWithPeriods;
	}

	/**
	 * The flag is static, so it is shared by every helper instance: a stop through any instance
	 * ends the poll loop of any send thread.
	 */
	private static class ThreadStateOfXComm{

		private static boolean bRunning = false;

		private static Object threadMutex = new Object();


		/**
		 * The initial true is always overwritten by the value read under the lock.
		 */
		public static boolean isRunning(){
			boolean ret = true;
			synchronized(threadMutex){
				ret = bRunning;
			}
			return  ret;
		}

		public static void stopRunning(){
			synchronized(threadMutex){
				bRunning = false;
			}
		}

		public static void startRunning(){
			synchronized(threadMutex){
				bRunning = true;
			}
		}
	}
}
