package IDTech.MSR.uniMag.UniMagTools;

import IDTech.MSR.uniMag.Common;

/**
 * Takes the bytes the tool's wavParser decodes and acts on them by the tool's pending command
 * (StateMachine.commandID): the challenge and the version go to the app; the bootloader's ACK
 * starts the blocks, each block's ACK sends the next one or the end of download, whose ACK ends
 * the update. A NAK ends the challenge or the update with "refused".
 */
public class DataManage
{
	public DataManage(uniMagSDKToolsHelper _toolsHelper, uniMagReaderToolsMsg _callback)
	{
		mToolsHelper = _toolsHelper;
		mCallback = _callback;
	}

	/**
	 * Returns false when the reply does not fit the pending command; it is then ignored and the
	 * command's timer keeps running.
	 */
	public boolean ProcessCommandResult(byte[] cmdData)
	{
		mToolsHelper.WriteLogIntoFile("Tools>>DataManage>>ProcessCommandResult: ID=" + StateMachine.commandID + ",data=" + Common.getHexStringFromBytes(cmdData));
		if (cmdData == null || cmdData.length == 0 || !checkFormat(cmdData))
			return false;
		boolean bAck = (cmdData[0] == 6);
		switch (StateMachine.commandID)
		{
		case 6: // set baud rate: the reader answers with its power-up string
			StateMachine.setBaudRateState = true;
			mToolsHelper.ReceiveCommandReturn();
			break;
		case 7: // get version
			mToolsHelper.ReceiveCommandReturn();
			mCallback.onReceiveMsgCommandResult(3, cmdData);
			break;
		case 10: // get challenge
		{
			// The challenge is what lies between 02 and 03 of the reply 06 02 ... 03 LRC.
			byte[] challenge = null;
			if (bAck && cmdData.length >= 4 && cmdData[1] == 2 && cmdData[cmdData.length - 2] == 3)
			{
				challenge = new byte[cmdData.length - 4];
				System.arraycopy(cmdData, 2, challenge, 0, challenge.length);
			}
			int result = (challenge != null) ? 200 : 202;
			mToolsHelper.setChallengeResult(result);
			mToolsHelper.ReceiveCommandReturn();
			mToolsHelper.setFirmwareUpdateRunning(false);
			mCallback.onReceiveMsgChallengeResult(result, challenge);
			break;
		}
		case 11: // enter bootloader mode
			if (!bAck)
			{
				endUpdate(302);
				break;
			}
			mToolsHelper.sendBlocks();
			break;
		case 8: // download BIN block
			if (!bAck)
			{
				endUpdate(302);
				break;
			}
			if (mToolsHelper.isFinishedBlockDownload())
				mToolsHelper.sendCommandEndDownloadBINBlock();
			else
				mToolsHelper.sendCommandDownloadNextBINBlock(mToolsHelper.getCurrentBlockNum() + 1);
			break;
		case 9: // end download
			endUpdate(bAck ? 300 : 302);
			break;
		default:
			break;
		}
		return true;
	}

	/**
	 * Stops the command and its timer, hands the reader back and reports the update's result.
	 * setCommandFailedResult moves the timeout's mark off the update, so a late tick reports
	 * nothing more.
	 */
	private void endUpdate(int result)
	{
		mToolsHelper.setCommandFailedResult(0, 0);
		mToolsHelper.ReceiveCommandReturn();
		mToolsHelper.setFirmwareUpdateRunning(false);
		mCallback.onReceiveMsgUpdateFirmwareResult(result);
	}

	/**
	 * Every tool command is answered with an ACK (06, for a reply with data 06 02 ... 03 LRC) or a
	 * NAK (15); a set baud rate also takes the power-up string that ends in CR.
	 */
	private boolean checkFormat(byte[] cmdData)
	{
		switch (StateMachine.commandRequireType)
		{
		case 1:
			return cmdData.length >= 2 && cmdData[cmdData.length - 1] == 13;
		case 2:
		case 3:
		case 4:
			return (6 == cmdData[0] || 21 == cmdData[0]);
		default:
			return false;
		}
	}

	private uniMagSDKToolsHelper mToolsHelper = null;
	private uniMagReaderToolsMsg mCallback = null;
}
