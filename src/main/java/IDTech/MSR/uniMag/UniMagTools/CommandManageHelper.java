/*
 * Builds the text frame for each reader command and passes it to
 * CommandManageXCommHelper.beginSendCommand. The frame chosen depends on the static
 * StateMachine.commandID set by CommandManage. The baud-rate command gets an appended rate byte
 * and fixed lead-in and tail lengths. In the two-argument send the block-download IDs skip the
 * LRC, and every other command uses the configured lead-in length. A frame is a run of "KK" pairs,
 * the preamble, the command, an XOR LRC as two hex digits and a trailing run of "KK" pairs;
 * setConfigParams must be called before any send.
 */
package IDTech.MSR.uniMag.UniMagTools;

import IDTech.MSR.XMLManager.StructConfigParameters;
import IDTech.MSR.uniMag.CommandManageXCommHelper;

import android.content.Context;
import android.util.Log;

public class CommandManageHelper
{
    public CommandManageHelper(Context ctx)
    	{
            if (this._myCmdXCommHelper == null)
            {
    			this._myCmdXCommHelper = new CommandManageXCommHelper();
            }

    	}

/******************************************************************************/
	public void sendCommandByString( String strCmdToSend)
	{
        // 6: set baud rate
        if (6 == StateMachine.commandID)
		{
			// The lead-in is 200 / 20 = 10 "KK" pairs and the tail 50000 / 20 = 2500 pairs.
			int baudRate = this.myCfgParams.getBaudRate();
			strCmdToSend = this.packageCommandSetBaudRate(200, strCmdToSend, Integer.toString(baudRate), 
					50000);
		}
		else
		{

            // A configured lead-in below 20 gives zero pairs, so packageCommand returns null and
            // that null is what gets passed to beginSendCommand.
            strCmdToSend = this.packageCommand(this.myCfgParams.getPowerupLastBeforeCMD(), strCmdToSend, this._nPowerupAfterCMD);
		}
	
		this._myCmdXCommHelper.beginSendCommand(strCmdToSend, false);
	}
	
	public void sendCommandByString(String strCmdToSend, boolean blockformat) {
		// 6: set baud rate, 8: download bin block, 9: end download bin block
		if (6 == StateMachine.commandID) {
			int baudRate = this.myCfgParams.getBaudRate();
			strCmdToSend = this.packageCommandSetBaudRate(200, strCmdToSend, Integer.toString(baudRate),
					50000);
		}
		else if ((8 == StateMachine.commandID)
				|| (9 == StateMachine.commandID)) {
			// For IDs 8 and 9 the block form is always chosen whatever blockformat the caller
			// passed, so no LRC is appended to the payload.
			strCmdToSend = this.packageCommand(this.myCfgParams.getPowerupLastBeforeCMD(), strCmdToSend, this._nPowerupAfterCMD, true);
		}
		else {
			strCmdToSend = this.packageCommand(this.myCfgParams.getPowerupLastBeforeCMD(), strCmdToSend, this._nPowerupAfterCMD);
		}

		this._myCmdXCommHelper.beginSendCommand(strCmdToSend, false);
	}

	public void cancelSendCommand()
	{
		this._myCmdXCommHelper.stopSendCommand();
	}
	
	public void setConfigParams(StructConfigParameters strCfgParams)
	{
		// Every package method reads the lead-in length, baud rate or shuttle channel from this
		// object, so a send before this call throws NullPointerException.
		this.myCfgParams = strCfgParams;
		if (this._myCmdXCommHelper != null)
		{
			this._myCmdXCommHelper.setConfigParams(strCfgParams);
		}

	}
	/***************************************************************/
	private String packageCommand(int powerupLastPreCmd, String strCmd, int powerupLastFlwCmd)
	{
		String strBeforeCmd = "";
		String strAfterCmd = "";
		// Example: 200 / 20 = 10, giving ten "KK" pairs (20 characters) before the preamble; any
		// value under 20 gives 0 and no frame is built.
		int LoopOne = powerupLastPreCmd / iFactor;
		
		if (LoopOne <= 0)
		{
			return null;
		}

		for (int i = 0; i < LoopOne; i++)
		{
			strBeforeCmd += "KK";
		}

		// The tail has no zero check: 6000 / 20 = 300 pairs, while 0 gives an empty tail.
		LoopOne = powerupLastFlwCmd / iFactor;
		
		for (int i = 0; i < LoopOne; i++)
		{
			strAfterCmd += "KK";
		}

		String strLRC = this.getLRC(strCmd);
		return strBeforeCmd + this.str_preamble +strCmd + strLRC + strAfterCmd;
	}

	private String packageCommand(int powerupLastPreCmd, String strCmd, int powerupLastFlwCmd ,boolean blockformat) {
		String strBeforeCmd = "";
		String strAfterCmd = "";
		int LoopOne = powerupLastPreCmd / iFactor;

		if (LoopOne <= 0)
		{
			return null;
		}

		for (int i = 0; i < LoopOne; i++)
		{
			strBeforeCmd += "KK";
		}

		LoopOne = powerupLastFlwCmd / iFactor;

		for (int i = 0; i < LoopOne; i++)
		{
			strAfterCmd += "KK";
		}

		String strLRC = this.getLRC(strCmd);
		String strWaveHexString = null;
		// The two forms differ only in whether the LRC follows the command.
		if(blockformat) {
			 strWaveHexString = strBeforeCmd + this.str_preamble + strCmd + strAfterCmd;
		}
		else {
			strWaveHexString = strBeforeCmd + this.str_preamble + strCmd + strLRC + strAfterCmd;
		}

		return strWaveHexString;
	}

	private String packageCommandSetBaudRate(int powerupLastPreCmd, String strCmd, String strBaudRate, int powerupLastFlwCmd)
	{
		String strBeforeCmd = "";
		String strAfterCmd = "";
		int LoopOne = powerupLastPreCmd / iFactor;
		
		if (LoopOne <= 0)
		{
			return null;
		}

		for (int i = 0; i < LoopOne; i++)
		{
			strBeforeCmd += "KK";
		}

		LoopOne = powerupLastFlwCmd / iFactor;
		
		for (int i = 0; i < LoopOne; i++)
		{
			strAfterCmd += "KK";
		}

		// The LRC covers the baud byte and the closing "03" as well as strCmd.
		String strCmdTemp = strCmd + this.getBaudRateHex(strBaudRate) + "03";
		String strLRC = this.getLRC(strCmdTemp);
		Log.e("Tools>>CommandManagerHelper>>packageCommandSetBaudRate", "command: " + strCmdTemp + strLRC);
		return strBeforeCmd + this.str_preamble + strCmdTemp + strLRC + strAfterCmd;
	}

	/*
	 * 使用的算法为 00 ^ 资料^ LRC 等于 00
	 * */
	private String getLRC(String strData)
	{
		String strLRC = null;
		byte LRC = 0;
		byte[] bytes = this.getByteArray(strData);
		// Example: "0252" gives bytes 0x02 and 0x52, so LRC = 0x02 ^ 0x52 = 0x50, returned as
		// "50"; the zero bytes in the unfilled half of the array leave the XOR unchanged.
		LRC = bytes[0];

		for(int i=1;i<bytes.length;i++)
		{
			LRC ^= bytes[i];
		}
			
		// toHexString gives no zero padding, so a result below 0x10 gets its leading 0 here.
		strLRC = Integer.toHexString(LRC&0xff);
		if (strLRC.length() < 2) strLRC = "0" + strLRC;
		return strLRC;
	}

	private String getBaudRateHex( String strBaudRate)
	{
		byte baudBits = 0; // 5 is 9600,

		// Any rate not listed, including a malformed string, falls to 5, the same as 9600.
		if( strBaudRate.compareTo("38400") == 0 )
		{
			baudBits = 7;
		}
		else if( strBaudRate.compareTo("19200") == 0 )
		{
			baudBits = 6;
		}
		else if(strBaudRate.compareTo("9600") == 0 )
		{
			baudBits = 5;
		}
		else if( strBaudRate.compareTo("4800") == 0 )
		{
			baudBits = 4;
		}
		else if( strBaudRate.compareTo("2400") == 0 )
		{
			baudBits = 3;
		}
		else
		{
			baudBits = 5;
		}
		
		// The channel bits from the config are ORed into the rate bits; for example 38400 with
		// channel 0 gives 7, formatted as "07".
		byte baudCommandByte = (byte) (baudBits | this.myCfgParams.getShuttleChannel());

		return String.format("%02x", baudCommandByte);
	}
	
	/***************************************************************/
	/*
	 * 仅使用于字符串长度为偶数，如"FF4AEF"，8，等。
	 * 若长度超过，如"FF4AEF1"最后一个F因无配对而被忽略
	 * */
	private byte[] getByteArray(String hexString )
	{
		byte[] byteArray = null;
		byte dataH, dataL; // 最高位，最低位
		
		if (null == hexString)
		{
			throw new IllegalArgumentException("this hexString must not be empty");
		}
		hexString = hexString.toLowerCase();
		// The array has the string's full length, twice what is needed, so only the first half is
		// filled and the rest stays zero.
		byteArray = new byte[hexString.length()];
		
		for (int i = 0; i < byteArray.length/2; i++)
		{
			// Character.digit returns -1 for a non-hex character, and the 0x0f mask turns that
			// into 0xF.
			dataH = (byte) (Character.digit(hexString.charAt(2*i), 16) & 0x0f);
			dataL = (byte) (Character.digit(hexString.charAt(2*i+1), 16) & 0x0f);
			byteArray[i] = (byte)(((dataH << 4) & 0xf0) | ( dataL & 0xf)) ;
		}
		
		return byteArray;
	}
	/***************************************************************/
	private StructConfigParameters myCfgParams = null;
	private CommandManageXCommHelper _myCmdXCommHelper = null;
	/**
	 * Tail length for every non-baud frame: 6000 / 20 = 300 pairs.
	 */
	private final int _nPowerupAfterCMD = 6000;
	/**
	 * Divisor that turns each duration value into a count of "KK" pairs.
	 */
	private final int iFactor = 20;
	private final String str_preamble = "FF00FF00FF00";
	
	
	/***************************************************************/
	
}
