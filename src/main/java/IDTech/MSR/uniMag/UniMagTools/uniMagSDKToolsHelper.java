/*
 * Drives a firmware update of a uniMag card reader. A firmware file is read, split into 256- or
 * 258-byte blocks and checksummed with CRC-CCITT. getChallenge and updateFirmware send commands
 * through CommandManage only when the reader is plugged in, configuration is set and a file is
 * loaded. Block transfer starts at block 0 through sendBlocks; sendCommandDownloadNextBINBlock
 * sends any given index, isFinishedBlockDownload tells when the current one is the last, and
 * sendCommandEndDownloadBINBlock closes the transfer. setUniMagReader must run first, and
 * setCommandSyncSignal must have supplied the lock that each send holds.
 */
package IDTech.MSR.uniMag.UniMagTools;

import IDTech.MSR.XMLManager.StructConfigParameters;
import IDTech.MSR.uniMag.Common;
import IDTech.MSR.uniMag.uniMagReader;
import IDTech.MSR.uniMag.uniMagReaderHelper;
import IDTech.MSR.uniMag.uniMagReaderToolProxy;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.concurrent.locks.Lock;

/**
 * tools helper class
 */
public class uniMagSDKToolsHelper implements uniMagReaderToolProxy {
	/**
	 * Wires the parts together: the wave parser reports to this object with file logging off,
	 * DataManage gets this object for command results, and CommandManage gets the parser and this
	 * object as its reader helper.
	 */
	public uniMagSDKToolsHelper(uniMagReaderToolsMsg _callback, Context ctx) {
		_cbMagReaderMsg = _callback;
		myWavParser = new wavParser();
		myWavParser.setSaveLogEnable(false);		
		myWavParser.setMsgReceiver(this);
		
		mDataManage = new DataManage(this, _callback);
		_mCmdManage = new CommandManage(_callback, ctx);
		_mCmdManage.setWaveParser(myWavParser);
		_mCmdManage.setReaderHelper(this);
	}
	public int getBINFileBlockNumber() {
		return BlockLength;
	}
	
	/**
	 * The block length is set before reading because readBinFile and the CRC depend on it. A
	 * failed read leaves bReadBinFileState false, and getChallenge and updateFirmware then refuse
	 * to run.
	 */
	public boolean setFirmwareBINFile(String strFilePathName) {
		BlockLength = 256;
		bReadBinFileState = false;
		if(readBinFile(strFilePathName)) {
			bReadBinFileState = true;
		}		
		return bReadBinFileState;		
	}
	/**
	 * Same as setFirmwareBINFile but with 258-byte blocks, which go out without an added CRC and
	 * pair with a 24-byte key in updateFirmware.
	 */
	public boolean setFirmwareEncryptedBINFile(String strFilePathName) {
		BlockLength = 258;
		bReadBinFileState = false;
		if(readBinFile(strFilePathName)) {
			bReadBinFileState = true;
		}		
		return bReadBinFileState;		
	}
	
	/**
	 * get challenge command 
	 * @return true:execute get challenge successful
	 *        false:can not get challenge
	 */
	public boolean getChallenge() {
		// check reader plug in or not
		if(!_isHeadsetPlugIn) {
			return false;
		}
		
		//check setup the configuration or not
		if(!bConfigParams) {
			return false;
		}
		
		//check setup bin file or not
		if(!bReadBinFileState) {
			// Only this case reports to the listener (code 203); the unplugged and unconfigured
			// cases just return false.
			_cbMagReaderMsg.onReceiveMsgChallengeResult(203, null);
			return false;				
		}			
						
		// Screen off and the running flag are set before the command goes out, so the reader
		// helper is already in update mode when the reply arrives.
		myUniMagReaderHelper.screenOff();
		myUniMagReaderHelper.setFirmwareUpdateRunning(true);
    	_mCmdManage.sendCommandGetChallenge(true);
    	
    	return true;	
	}
	
	public void setChallengeResult(int _nChallengeResult) {
		nChallengeResult = _nChallengeResult;
	}
	
	
	public void sendCommandGetVersoin()
	{
		// Cancelling the power-up and any pending command first leaves only this request in
		// flight.
		_mCmdManage.cancelPowerupUnimag(false);
		_mCmdManage.cancelSendCommand();			
		_mCmdManage.sendCommandGetVersion(true);		
	}
	
	
	public void sendCommandGetChallenge() 
	{
		_mCmdManage.cancelPowerupUnimag(false);
		_mCmdManage.cancelSendCommand();			
		_mCmdManage.sendCommandGetChallenge(true);				
	}
	
	public void ReceiveCommandReturn() {
		_mCmdManage.cancelPowerupUnimag(false);
		_mCmdManage.cancelSendCommand();
		myUniMagReaderHelper.ReceiveCommandReturn();	
	}
	
	public void setFirmwareUpdateRunning(boolean bFWRunning) {
		myUniMagReaderHelper.setFirmwareUpdateRunning(bFWRunning);			
	}
	
	/**
	 * update firmware command 
	 * @return true: execute upadte firmware successful
	 *        false: can not execute update firmware
	 */	
	public boolean updateFirmware(byte[] data) {
		//if plug out the reader, then return false;
		if(!_isHeadsetPlugIn) {
			return false;
		}
		
		//if did not setup config parameters, then return false
		if(!bConfigParams) {
			return false;
		}
		
		//if did not load firmware bin file, then return false
		if(!bReadBinFileState) {
			myUniMagReaderHelper.setFirmwareUpdateRunning(false);
			_cbMagReaderMsg.onReceiveMsgUpdateFirmwareResult(306);
			return false;				
		}
		
		// The key length must match the loaded file type: 8 bytes for 256-byte blocks, 24 for
		// 258-byte blocks; a mismatch clears the running flag and reports 308 or 309.
		if(data != null) {
			if(BlockLength == 256) {
				Log.d("****~~~***", "256 block len");
				 if (data.length != 8) {
					 myUniMagReaderHelper.setFirmwareUpdateRunning(false);
					 _cbMagReaderMsg.onReceiveMsgUpdateFirmwareResult(308);
		 		     return false; 		    	 
		    	 }
			}
			if(BlockLength == 258) {
				Log.d("****~~~***", "258 block len");
				if (data.length != 24) {
					myUniMagReaderHelper.setFirmwareUpdateRunning(false);
					_cbMagReaderMsg.onReceiveMsgUpdateFirmwareResult(309);
		 		     return false;
				}
			}
		}
			
		myUniMagReaderHelper.screenOff();
		myUniMagReaderHelper.setFirmwareUpdateRunning(true); 
            	
		
		// A null argument skips bootload entry and starts sending from block 0; otherwise the
		// bytes are sent as a hex string to enter bootload mode.
		if(data == null) {
			Log.d("****~~~***", "sendBlocks");
			sendBlocks();
		}
		else {
			sendCommandEnterBootloadMode(data);
		}
		return true;
		
	}

	public void sendCommandEnterBootloadMode(byte[] data)
	{
		// Sends hold the shared command lock so they don't interleave with other commands; the
		// lock is null until setCommandSyncSignal has run.
		mCommandLock.lock();
		// Resets the tracked command id to 5, the value msgCommandTimeout compares against.
		commandIDWithFailedResult = 5;
    
		_mCmdManage.sendCommandEnterBootloadMode(Common.getHexStringFromBytes(data), true);
		mCommandLock.unlock();
	}
	
	public void sendBlocks()
	{
		nCount = 0;
		sendCommandDownloadBINBlock();
	}

	/**
	 * set reader instance
	 * @param instance
	 */
	@SuppressWarnings("rawtypes")
	public void setUniMagReader(uniMagReader instance)
	{
		// Reads the reader's private myUniMagReaderHelper field by reflection. If the field is
		// absent or unreadable, the helper stays null and neither configuration nor proxy
		// registration happens.
		Class secretClass = instance.getClass();
		Field[] fields = secretClass.getDeclaredFields();
		myUniMagReaderHelper = null;
		for (int i=0; i<fields.length; i++) {
			if(fields[i].getName().compareTo("myUniMagReaderHelper") == 0) {
				try {
					fields[i].setAccessible(true);
					myUniMagReaderHelper = (uniMagReaderHelper) fields[i].get(instance);				
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}			
			}	  
		}
		if(myUniMagReaderHelper != null)
			setCfgParas(myUniMagReaderHelper.getConfParams());
		// Joins the reader: its command lock, plug events and profile changes reach this tool.
		if(myUniMagReaderHelper != null)
			myUniMagReaderHelper.setSDKToolProxy(this);
	}
	
	/**
	 * A null argument leaves bConfigParams as it was, so an earlier configuration still counts.
	 * The input frequency sets both the parser's audio frequency and its sample rate.
	 */
	public void setCfgParas(StructConfigParameters cfgParams) {
		myConf = cfgParams;
		if(myConf != null) {
			_mCmdManage.setConfigParams(myConf);
			myWavParser.setFrequenceAudio(myConf.getFrequenceInput());

			myWavParser.setParserSwitch(myConf.getWaveDirection());
			myWavParser.sethighThreshold(myConf.gethighThreshold());
			myWavParser.setlowThreshold(myConf.getlowThreshold());
			myWavParser.setMin(myConf.getMin());
			myWavParser.setMax(myConf.getMax());
			myWavParser.setSampleRate(myConf.getFrequenceInput());
			myWavParser.setBaudRate(myConf.getBaudRate());
			myWavParser.setPreAmbleFactor(myConf.getPreAmbleFactor());										
			bConfigParams = true;
		}
	}
	
	public StructConfigParameters getCfgParas() {
		return myConf;
	}
	
	/**
	 * get version information at bootload mode
	 * @return always NONE_INITIAL
	 */
	public int getVersionInfoAtBootloadMode()
	{
		return NONE_INITIAL;
	}

	/**
	 * Log output is forwarded to the reader helper and dropped while setUniMagReader has not yet
	 * found one.
	 */
	public void WriteLogIntoFile(String strLogInfo) {
		if(myUniMagReaderHelper != null)
			myUniMagReaderHelper.WriteLogIntoFile(strLogInfo);
	}
	public void ShowVerboseLogInto(String tag, String message) {
		if(myUniMagReaderHelper != null)
			myUniMagReaderHelper.ShowVerboseLogInto(tag, message);
	}
	

	//read fireware bin file
	private boolean readBinFile(String strFileName) {
		FileInputStream fis = null; 
		File file = null;
		try {   		 
    		if(!Common.isFileExist(strFileName))
    			return false;
    		
    		file = new File(strFileName);
    		// An empty file is rejected before any buffer is allocated.
    		if((int) file.length() <= 0)
    			return false;    		
    		byte _FWData[] = new byte[(int) file.length()];
    		fis = new FileInputStream(strFileName);
    		fis.read(_FWData);
        	fis.close();
        	// Only whole blocks are accepted: a 13568-byte file gives 53 blocks of 256 bytes,
        	// while 13570 bytes fails in 256 mode.
        	int  remainder = _FWData.length % BlockLength;
        	if(remainder > 0) {        		
        		return false;        	
        	}
        	NumberOfBlock = _FWData.length / BlockLength;
        	
        	this.PadingFirmwareData(_FWData);    		    		    		
        	
		} catch (FileNotFoundException e) {
			// The stream is closed here too, since an exception can skip the close above.
			try {
				if(fis != null)
					fis.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			fis = null;
			file = null;
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			try {
				if(fis != null)
					fis.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			fis = null;
			file = null;
			e.printStackTrace();
			return false;
		}		
		return true;
	}
	
    /**
     * readBinFile has already required an exact multiple of BlockLength, so nBlock equals
     * NumberOfBlock here and the first branch copies every block into FirmwareData.
     */
    private void PadingFirmwareData(byte[] FWData)
    {
    	int i = 0, j = 0;
    	int Remainder = 0;
    	int len = FWData.length;
    	int nBlock;     	
    	FirmwareData = null;
    	FirmwareData = new byte[NumberOfBlock][BlockLength];		
	 
    	nBlock = len / BlockLength;
	 
    	if (nBlock >= NumberOfBlock) 
    	{
    		for (i = 0; i < nBlock; i++)
    			for (j = 0; j < BlockLength; j++)
    				FirmwareData[i][j] = FWData[i*BlockLength + j];
    	}
    	else if (nBlock == NumberOfBlock - 1) 
    	{
    		Remainder = len % BlockLength;    		
    		
    		for (i = 0; i < nBlock; i++)
    			for (j = 0; j < BlockLength; j++)
    				FirmwareData[i][j] = FWData[i*BlockLength + j];	 
    		for (i = 0; i < Remainder; i++) 
    			FirmwareData[nBlock + 1][i] = FWData[(nBlock + 1)*BlockLength + i];
    		for (i = 0; i < (BlockLength - Remainder); i++) 
    			FirmwareData[nBlock + 1][Remainder + i] = (byte)0xFF;
    	}
    		
    	// Every byte of every block is folded into CRC_Total, which getCRCOfBinFile returns.
    	// It starts afresh for each file loaded.
    	CRC_Total = 0xFFFFFFFF;
    	for (i = 0; i < NumberOfBlock; i++)
    	{
    		for (j = 0; j < BlockLength; j++)
    			CRC_Total = update_crc_ccitt(CRC_Total, (char)FirmwareData[i][j]);
    	}
    }
    
    public int getCRCOfBinFile() {
    	return CRC_Total;
    }
    
    /**
     * One table-driven CRC-CCITT step: the top byte of the 16-bit crc XORed with the input byte
     * selects a table entry, which is XORed with crc shifted left eight bits. Masking c to 0..255
     * undoes the sign extension of a negative byte cast to char.
     */
    private int update_crc_ccitt( int crc, char c )
    {
    	int short_c  = 0x00ff & (int) c;
    	
    	if ( ! crc_tabccitt_init ) init_crcccitt_tab();
    	
    	int tmp = 0x0000FFFF &( ( 0x0000FF & (crc>>8) ) ^ short_c );
    	crc = 0x0000FFFF & ( ( crc << 8 ) ^ ( crc_tabccitt[ tmp ] ) );
    	
    	return crc;    	
    }

    /**
     * Entry i is the CRC of byte i from a zero start, shifting left eight times and applying
     * polynomial 0x1021 whenever the top bits differ; built once, on first use.
     */
    private void init_crcccitt_tab( )
    {
    	int i, j;
    	int crc, c;
    	
    	for (i=0; i<256; i++)
    	{
    		crc = 0;
    		c   = 0x0000FFFF & ( (i << 8) );

    		for (j=0; j<8; j++)
    		{
    			if ( ( ( crc ^ c ) & 0x8000 ) != 0 ) 
    				crc = (crc << 1) ^ P_CCITT;
    			else			
    				crc = 0x0000FFFF & (crc << 1);

    			c = (short)(c << 1);
    		}
    		crc_tabccitt[i] = crc;
    	}

    	crc_tabccitt_init = true;
    }
    
    /**
     * True once the current index is the last block: with 53 blocks, from nCount 52 on.
     */
    public boolean isFinishedBlockDownload()
    {
    	if(nCount >= NumberOfBlock - 1)
    		return true;
    	return false;
    }
    
    public int getCurrentBlockNum()
    {
    	return nCount;
    }
    
    /**
     * blockNum must lie in 0..NumberOfBlock-1, since it indexes FirmwareData directly.
     */
    public void sendCommandDownloadNextBINBlock(int blockNum)
    {
    	nCount = blockNum;
    	sendCommandDownloadBINBlock();
    }
    
    private void sendCommandDownloadBINBlock()
	{
	   mCommandLock.lock();
	
	   
       commandIDWithFailedResult = 5;
       commandFailureCode = 0;

   	   // Progress is reported 1-based, so the first block shows as 1.
   	   _cbMagReaderMsg.onReceiveMsgUpdateFirmwareProgress(nCount+1);
	   _mCmdManage.cancelPowerupUnimag(false);

		// Frame layout: two header bytes, the block index as one byte, then block data from offset
		// 3.
		byte[] Command = new byte[261];
		int crc = 0xFFFF;
		if (BlockLength == 256) {
			for (int i = 0; i < BlockLength; i++)
				crc = update_crc_ccitt(crc, (char) FirmwareData[nCount][i]);
			Command[0] = (byte) 0x5A;
			Command[1] = (byte) 0x9A;
			Command[2] = (byte) nCount;
			for (int i = 0; i < BlockLength; i++) {
				Command[3 + i] = FirmwareData[nCount][i];
			}
			// crc never exceeds 0xFFFF, so dividing by 256 and taking the remainder give its high
			// and low bytes, e.g. 0x1234 gives 0x12 and 0x34.
			Command[259] = (byte) (crc / BlockLength);
			Command[260] = (byte) (crc % BlockLength);
		} else if (BlockLength == 258) {
			Command[0] = (byte) 0x5A;
			Command[1] = (byte) 0x9A;
			Command[2] = (byte) nCount;
			for (int i = 0; i < BlockLength; i++) {
				Command[3 + i] = FirmwareData[nCount][i];
			}
			
		}
		_mCmdManage.sendCommandDownloadBINBlock(Common.getHexStringFromBytes(Command), true); 
        mCommandLock.unlock();
	}
    public void sendCommandEndDownloadBINBlock()
   	{
       mCommandLock.lock();
	   commandIDWithFailedResult = 5;
       commandFailureCode = 0;

	   _mCmdManage.cancelPowerupUnimag(false);
		
	   // A three-byte frame, the same header with 0xEE in place of a block index, marks the end of
	   // the transfer.
	   byte[] Command = new byte[3];      
		   Command[0] = (byte) 0x5A;
		   Command[1] = (byte) 0x9A;
		   Command[2] = (byte) 0xEE;
		
	   _mCmdManage.sendCommandEndDownloadBINBlock(Common.getHexStringFromBytes(Command), true);
       mCommandLock.unlock();
   	 	 
   	}

	/**
	 * Id and code of the command whose timeout ends the update; 5 is the value every block or
	 * bootload send resets it to.
	 */
	int commandIDWithFailedResult = 5;
	int commandFailureCode = 0;


	public void setCommandFailedResult(int commandID, int errCode)
	{
		commandIDWithFailedResult = commandID;
		commandFailureCode = errCode;
	}
	
	/**
	 * Only a timeout of the tracked command ends the update: whether or not a failure code was
	 * recorded, it clears the running flag, reports errCode and resets the tracking to 5 and 0.
	 */
	public void msgCommandTimeout(int commandID, int errCode)
	{
		if(commandID == commandIDWithFailedResult)
		{
			if(commandFailureCode != 0)
			{				
				commandIDWithFailedResult = 5;
				myUniMagReaderHelper.setFirmwareUpdateRunning(false);
				_cbMagReaderMsg.onReceiveMsgUpdateFirmwareResult(errCode);
				commandFailureCode = 0;
			}
			else
			{
				commandIDWithFailedResult = 5;
				myUniMagReaderHelper.setFirmwareUpdateRunning(false);
				_cbMagReaderMsg.onReceiveMsgUpdateFirmwareResult(errCode);				
				commandFailureCode = 0;				
			}
		}
	}

	public void release() {
		stopEverything();	
	}
	
	public void stopEverything(){
		_mCmdManage.cancelPowerupUnimag(false);
		_mCmdManage.cancelSendCommand();	
	}
	
	/**
	 * Command replies go to DataManage; true is returned only if no DataManage exists.
	 */
	public boolean ProcessCommandReturn(byte[] cmdData) {
		if(mDataManage != null)
			return mDataManage.ProcessCommandResult(cmdData);
		return true;
	}

	
	/**
	 * Returns the same CRC as getCRCOfBinFile; the data argument plays no part.
	 */
	public int getCRCFromBinFile(byte[] data)
	{
		return CRC_Total;
	}
	public void msgHeadsetPlugIn() {		
		_isHeadsetPlugIn = true;	
	}
	/**
	 * Unplugging also cancels the power-up and any pending command.
	 */
	public void msgHeadsetPlugOut() {		
		_isHeadsetPlugIn = false;
		stopEverything();
	}
	public void stopSendCommand() {
		stopEverything();		
	}
	
	@Override
	public void setCommandSyncSignal(Lock sync) {
		mCommandLock = sync;
	}
	/**
	 * 0xFFFFFFFF is -1 as an int.
	 */
	private int NONE_INITIAL = 0xFFFFFFFF;
	/**
	 * 53 only until a file is read; readBinFile sets it from the file length.
	 */
	private int NumberOfBlock = 53;
	private byte[][] FirmwareData = null;
    private int nCount = 0;
    private short BlockLength = 256;
	private boolean bConfigParams = false;
    /**
     * Stays -1 until a file loads; once any byte has been folded in, the value lies within
     * 0..0xFFFF.
     */
    private int CRC_Total = 0xFFFFFFFF;
    private int P_CCITT = 0x00001021;
    private int[] crc_tabccitt = new int[256];
    private boolean crc_tabccitt_init = false;
    
    private boolean bReadBinFileState = false;
    
    /**
     * volatile, so a plug state change made on one thread is seen by the next check on another.
     */
    private volatile boolean _isHeadsetPlugIn = false;    

    private int nChallengeResult = 0;
    
    private StructConfigParameters myConf = null;
    
    private uniMagReaderHelper myUniMagReaderHelper = null;
    
    private uniMagReaderToolsMsg _cbMagReaderMsg = null;
    
    private CommandManage _mCmdManage = null;   
    
    private DataManage mDataManage = null;
    
    private wavParser myWavParser = null;
    private Lock mCommandLock = null;    
}
