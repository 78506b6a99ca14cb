/*
 * Turns reader commands into strings of hex characters and hands them to CommandManageXCommHelper
 * to be sent. sendCommandByString reads the shared static StateMachine.commandID to pick a
 * packaging method. Each packager pads the command with runs of "KK" whose lengths come from
 * durations divided by iFactor, puts str_preamble before each copy of the command and appends an
 * XOR checksum (LRC). The config parameters supply the baud rate, shuttle channel, pre-command
 * duration and output direction. setConfigParams must therefore run before any send that reads
 * them.
 */
package IDTech.MSR.uniMag;

import IDTech.MSR.XMLManager.StructConfigParameters;

import android.content.Context;

public class CommandManageHelper {
    /**
     * Set only by setConfigParams and read by most send paths and by getBaudRateHex.
     */
    private StructConfigParameters myCfgParams = null;

    private CommandManageXCommHelper _myCmdXCommHelper = null;
    private uniMagReaderHelper myUniMagReader = null;

    /**
     * Trailing duration for the default path: 6000 / 20 / 2 gives 150 "KK" pairs after the second
     * command copy.
     */
    private final int _nPowerupAfterCMD = 6000;
    /**
     * Divisor that turns each duration into a number of padding repetitions.
     */
    private final int iFactor = 20;

    private final String str_preamble           = "FF00FF00FF00FF00";

    public CommandManageHelper(Context ctx) {
        if(_myCmdXCommHelper == null)
            _myCmdXCommHelper = new CommandManageXCommHelper();
    }

    public void setReaderHelper(uniMagReaderHelper _readerHelper) {
        myUniMagReader = _readerHelper;
    }

    public void send2KPowerByString() {
        // Sent raw with the true flag: no preamble, LRC or padding is added.
        _myCmdXCommHelper.beginSendCommand( "KKKK", true );
    }

    public void send2_4KPowerByString() {
        _myCmdXCommHelper.beginSendCommand( "0000", true );
    }

    public void sendCommandByString(String strCmdToSend) {
        // Strings starting with "0000" skip packaging and never touch myCfgParams, so they are
        // sent just as send2_4KPowerByString sends them.
        if( strCmdToSend.startsWith("0000") ) {
            _myCmdXCommHelper.beginSendCommand( strCmdToSend, true );
            return;
        }

        // For ID 2 the trailing duration is 2800, so 2800 / 20 / 2 gives 70 "KK" pairs.
        if( 2 == StateMachine.commandID ) {
            int i = myCfgParams.getBaudRate();
            strCmdToSend = packageCommandSetBaudRate(
                    myCfgParams.getPowerupLastBeforeCMD(),
                    strCmdToSend,
                    Integer.toString(i),
                    2800);
        } else if( (9 == StateMachine.commandID)
                || (25 == StateMachine.commandID) ) {
            // IDs 9 and 25 discard the caller's string and send only zeros: 4000 / 20 gives 200
            // "00" pairs.
            strCmdToSend = packageCommandGetPowerupString(
                    4000 );
        } else if( 22 == StateMachine.commandID ) {
            int i = myCfgParams.getBaudRate();
            strCmdToSend = packageCommandClearBuffer(
                    200,
                    strCmdToSend,
                    Integer.toString(i),
                    5000);
        } else if (24 == StateMachine.commandID) {
            int i = myCfgParams.getBaudRate();
            strCmdToSend = packageCommandTestCommand(
                    200,
                    strCmdToSend,
                    Integer.toString(i),
                    5000);
        } else {
            // If getPowerupLastBeforeCMD is below 20, packageCommand returns null, and that null
            // is passed on to beginSendCommand.
            strCmdToSend = packageCommand(
                    myCfgParams.getPowerupLastBeforeCMD(),
                    strCmdToSend,
                    _nPowerupAfterCMD);
        }

        _myCmdXCommHelper.beginSendCommand(
                strCmdToSend,
                false,
                myCfgParams.getDirectionOutputWave() );
    }

    public void sendCommandByString(String strCmdToSend, int direction) {

        // Only ID 30 is packaged here. Any other string is sent unchanged, with the caller's
        // direction cast to short.
        if( 30 == StateMachine.commandID ) {
            int i = myCfgParams.getBaudRate();
            strCmdToSend = packageCommandSetBaudRate(
                    myCfgParams.getPowerupLastBeforeCMD(),
                    strCmdToSend,
                    Integer.toString(i),
                    5000);
        }

        _myCmdXCommHelper.beginSendCommand(
                strCmdToSend,
                false,
                (short)direction );
    }

    public void cancelSendCommand() {
        _myCmdXCommHelper.stopSendCommand();
    }

    public void setConfigParams(StructConfigParameters strCfgParams) {
        myCfgParams = strCfgParams;

        // Keeps the transmit helper's settings in step with this object's.
        if(_myCmdXCommHelper != null)
            _myCmdXCommHelper.setConfigParams(strCfgParams);
    }

    private String packageCommand(
            int powerupLastPreCmd,
            String strCmd,
            int powerupLastFlwCmd) {

        String strWaveHexString;
        String strBeforeCmd = "";
        String strAfterCmd = "";
        String strBetweenCmd = "";
        int LoopOne;
        String strLRC;

        // For example, 200 gives 10 "KK" pairs. Any value below 20 gives 0, and the method returns
        // null.
        LoopOne = powerupLastPreCmd / iFactor;
        if( LoopOne <= 0 ) return null;

        for(int i=0; i<LoopOne; i++) {
            strBeforeCmd += "KK";
        }

        for(int i=0; i<100; i++) {
            strBetweenCmd += "KK";
        }

        LoopOne = powerupLastFlwCmd / iFactor / 2;
        for(int i=0; i<LoopOne; i++) {
            strAfterCmd += "KK";
        }

        // The LRC covers only the command characters, not the preamble or the padding.
        strLRC = getLRC(strCmd);

        // The command goes out twice, with 100 "KK" pairs between the two copies, and each copy is
        // preceded by the preamble.
        strWaveHexString =	strBeforeCmd +
                str_preamble +
                strCmd +
                strLRC +
                strBetweenCmd +
                str_preamble +
                strCmd +
                strLRC +
                strAfterCmd;
        return strWaveHexString;
    }

    private String packageCommandTestCommand(
            int powerupLastPreCmd,
            String strCmd,
            String strBaudRate,
            int powerupLastFlwCmd) {

        String strWaveHexString;
        String strBeforeCmd = "";
        String strAfterCmd = "";
        String strBetweenCmd = "";
        int LoopOne;
        String strLRC;

        LoopOne = powerupLastPreCmd / iFactor;
        if( LoopOne <= 0 ) return null;

        for(int i=0; i<LoopOne; i++) {
            strBeforeCmd += "KK";
        }

        for(int i=0; i<100; i++) {
            strBetweenCmd += "KK";
        }

        LoopOne = powerupLastFlwCmd / iFactor / 2;
        for(int i=0; i<LoopOne; i++) {
            strAfterCmd += "KK";
        }

        // Add Set Baud Rate Command that matches the input parameter
        String strCmdTemp;
        // The baud byte and the ETX are added here, and the LRC covers the command, the baud byte
        // and the ETX together.
        strCmdTemp = strCmd + getBaudRateHex(strBaudRate);
        strCmdTemp += "03";// add ETX to the end of this command
        strLRC = getLRC(strCmdTemp);
        strCmdTemp += strLRC;

        // Padding before the next command
        String strInternal = "";

        for(int i=0; i<25; i++) {
            strInternal += "KK";
        }
        // Each command after the first needs its own short pad and preamble.
        strCmdTemp +=  strInternal + str_preamble;
        //Append Get Version Command
        String cmd = "02522203";
        strLRC = getLRC(cmd);
        strCmdTemp+=cmd+strLRC;

        // Padding before the next command
        strInternal = "";
        for(int i=0; i<25; i++)
        {
            strInternal += "KK";
        }
        strCmdTemp +=  strInternal + str_preamble;
        //Append Get Settings Command
        cmd = "02521f03";
        strLRC = getLRC(cmd);
        strCmdTemp+=cmd+strLRC;

        // The whole three-command block goes out twice, with 100 "KK" pairs between the copies.
        // With the caller's 200 and 5000 this gives 10 "KK" pairs before and 125 after.
        strWaveHexString =  strBeforeCmd +
                str_preamble +
                strCmdTemp +
                strBetweenCmd +
                str_preamble +
                strCmdTemp +
                strAfterCmd;
        return strWaveHexString;
    }

    private String packageCommandClearBuffer(
            int powerupLastPreCmd,
            String strCmd,
            String strBaudRate,
            int powerupLastFlwCmd) {

        String strWaveHexString;
        String strBeforeCmd = "";
        String strAfterCmd = "";
        int LoopOne;
        String strLRC;

        LoopOne = powerupLastPreCmd / iFactor;
        if( LoopOne <= 0 ) return null;

        for(int i=0; i<LoopOne; i++) {
            strBeforeCmd += "KK";
        }

        LoopOne = powerupLastFlwCmd / iFactor / 2;
        for(int i=0; i<LoopOne; i++) {
            strAfterCmd += "KK";
        }

        // Padding before the next command
        String strInternal = "";
        for(int i=0; i<10; i++) {
            strInternal += "KK";
        }

        // strCmd is checksummed as given: no baud byte or ETX is appended to it here.
        strLRC = getLRC(strCmd);
        String strCmdTemp = strCmd + strLRC;

        strCmdTemp+= strInternal + str_preamble;
        //Append set Baud Rate Command that matches the input parameter
        String cmd = "02534101" + getBaudRateHex(strBaudRate) + "03";
        strLRC = getLRC(cmd);
        strCmdTemp+=cmd+strLRC;

        // Unlike the other packagers, this block is sent once, with no padding run between two
        // copies.
        strWaveHexString =	strBeforeCmd +
                str_preamble +
                strCmdTemp +
                strAfterCmd;

        return strWaveHexString;
    }

    // Builds the set Baud Rate command, including the shuttle channel
    private String packageCommandSetBaudRate(
            int powerupLastPreCmd,
            String strCmd,
            String strBaudRate,
            int powerupLastFlwCmd) {

        String strWaveHexString;
        String strBeforeCmd = "";
        String strAfterCmd = "";
        String strBetweenCmd = "";
        int LoopOne;
        String strLRC;

        LoopOne = powerupLastPreCmd / iFactor;
        if( LoopOne <= 0 ) return null;

        for(int i=0; i<LoopOne; i++) {
            strBeforeCmd += "KK";
        }

        for(int i=0; i<50; i++) {
            strBetweenCmd += "KK";
        }

        LoopOne = powerupLastFlwCmd / iFactor / 2;
        for(int i=0; i<LoopOne; i++) {
            strAfterCmd += "KK";
        }

        // Add Set Baud Rate Command that matches the input parameter
        String strCmdTemp;
        strCmdTemp = strCmd + getBaudRateHex(strBaudRate);
        strCmdTemp += "03";// add ETX to the end of this command
        // The LRC is kept apart from strCmdTemp and written after each of the two copies.
        strLRC = getLRC(strCmdTemp);

        strWaveHexString =	strBeforeCmd +
                str_preamble +
                strCmdTemp +
                strLRC +
                strBetweenCmd +
                str_preamble +
                strCmdTemp +
                strLRC +
                strAfterCmd;

        return strWaveHexString;
    }

    private String packageCommandGetPowerupString(
            int powerupLastPreCmd) {

        String strBeforeCmd = "";
        int LoopOne;

        LoopOne = powerupLastPreCmd / iFactor;
        if( LoopOne <= 0 ) return null;

        for(int i=0; i<LoopOne; i++) {
            // The padding here is "00" pairs rather than "KK".
            strBeforeCmd += "00";	// 0x00
        }

        return strBeforeCmd;
    }

    private String getLRC(String strData)
    {
        byte[] lrc = new byte[1];

        byte[] bytes = getByteArray(strData);

        // XOR starts from the first byte. An empty string throws ArrayIndexOutOfBoundsException
        // here, because the array has no element 0.
        lrc[0] = bytes[0];
        // For example, "02522203" gives 0x02 ^ 0x52 = 0x50, then ^ 0x22 = 0x72, then ^ 0x03 =
        // 0x71.
        for(int i=1; i<bytes.length; i++)
        {
            lrc[0] = (byte)(lrc[0] ^ bytes[i]);
        }

        return Common.getHexStringFromBytes(lrc);
    }

    private String getBaudRateHex(String strBaudRate){

        byte baudCommandByte = 0;

        // Only exact matches are mapped. Any other string, including one with spaces, falls
        // through to 0x05, the same as "9600".
        if (strBaudRate.compareTo("38400")==0)baudCommandByte = 0x07;

        else if (strBaudRate.compareTo("19200")==0)baudCommandByte = 0x06;

        else if (strBaudRate.compareTo("9600")==0)baudCommandByte = 0x05;

        else if (strBaudRate.compareTo("4800")==0)baudCommandByte = 0x04;

        else if (strBaudRate.compareTo("2400")==0)baudCommandByte = 0x03;

        else baudCommandByte = 0x05;

        // get the right shuttle channel and add it to the command byte
        baudCommandByte |= myCfgParams.getShuttleChannel();

        // For example, "9600" with shuttle channel 0 gives "05". The hex digits are lowercase, and
        // %02x always yields two of them.
        return String.format("%02x", baudCommandByte);
    }

    private byte[] getByteArray(String hexString) {
        if (hexString == null) {
            throw new IllegalArgumentException("this hexString must not be empty");
        }

        hexString = hexString.toLowerCase();
        // The array has one slot per character, not per pair, so its second half stays zero. This
        // leaves the XOR in getLRC unchanged.
        final byte[] byteArray = new byte[hexString.length()];
        byte dataH, dataL;
        // With an odd length, the last character is ignored. A non-hex character gives -1 from
        // Character.digit, which the mask turns into 0xF.
        for (int i = 0; i < byteArray.length / 2; i++) {
            dataH = (byte) Character.digit(hexString.charAt(i * 2), 16);
            dataH = (byte) (dataH & 0x0F);
            dataL = (byte) Character.digit(hexString.charAt(i * 2 + 1), 16);
            dataL = (byte) (dataL & 0x0F);
            byteArray[i] = (byte) (dataH << 4 & 0xF0 | dataL & 0x0F);
        }
        return byteArray;
    }
}
