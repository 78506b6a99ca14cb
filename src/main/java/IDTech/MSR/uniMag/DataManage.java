/*
 * Interprets each reply buffer from a card reader according to the shared static StateMachine
 * fields: commandID selects the awaited command and commandRequireType selects the format that
 * checkFormat accepts. ProcessCommandResult may first reclassify an idle reply as card data, then
 * switches on commandID. Connection replies set uniMagUnit and connectedState and call
 * setConnected or resend the baud-rate command. Command replies go to the uniMagReaderMsg callback
 * or, when not connected, to the helper's auto-config handler, and card data is split into a flag
 * byte and a payload. Many paths reset commandID and commandRequireType to 0 and call
 * ReceiveCommandReturn, while commandRetCount and cmdData carry state across calls for commands
 * that need two replies.
 */
package IDTech.MSR.uniMag;

public class DataManage
{
	/**
	 * Both fields start null, so both checks pass and the arguments are stored; both must be
	 * non-null, since ProcessCommandResult dereferences them on every call.
	 */
	public DataManage(uniMagReaderHelper _uniMagReaderHelper, uniMagReaderMsg _callback) 
	{
		if(mReaderHelper == null)
		{
			mReaderHelper = _uniMagReaderHelper;
		}
		if(mCallback == null)
		{
			mCallback = _callback;
		}
	}
	
	/**
	 * Returns false when a reply is rejected: a failed checkFormat, a commandID 9 reply without
	 * IDT or SPP, or an unrecognised commandID 25 reply on a non-final try. Every other path
	 * returns true, including unhandled commandIDs that fall to default. lastTry matters only for
	 * commandID 25.
	 */
	public boolean ProcessCommandResult(byte[] cmdData, boolean lastTry)
	{
		// A buffer that arrives while idle (commandID 0) and is framed like card data is rerouted:
		// commandRequireType 4 makes checkFormat run the card checks, and commandID 8 selects the
		// card case below. During auto config or firmware update this is skipped, so the buffer
		// stays under commandID 0 and falls to default.
		if((StateMachine.commandID == 0) && (checkCardData(cmdData)))
		{
			if(!mReaderHelper.isAutoConfigrunning() && !mReaderHelper.isFirmwareUpdateRunning())
			{
				StateMachine.commandRequireType = 4;
				StateMachine.commandID = 8;
				mReaderHelper.ShowVerboseLogInto("DataManage>>>>ProcessCommandResult:", "Card swipe format detected, length=" + cmdData.length);
				// checkCardData has already required at least two bytes, so index 1 is in range.
				mReaderHelper.ShowVerboseLogInto("DataManage>>>>ProcessCommandResult:", "[0]: " + Byte.toString(cmdData[0]) + ", [1]: " + Byte.toString(cmdData[1]));
			}
		}
		
		mReaderHelper.ShowVerboseLogInto("DadaManage>>>>ProcessCommandResult:", "******* ID="+ StateMachine.commandID);
		// Card replies under IDs 8 and 23 are logged by length only; their bytes are neither shown
		// in hex nor written to the file log.
		if (StateMachine.commandID != 8 && StateMachine.commandID != 23)
		{
			mReaderHelper.WriteLogIntoFile("DadaManage>>>>ProcessCommandResult:"+ "ID="+ StateMachine.commandID +",data="+Common.getHexStringFromBytes(cmdData));
			mReaderHelper.ShowVerboseLogInto("DadaManage>>>>ProcessCommandResult:", "DadaManage>>>>ProcessCommandResult:"+ "ID=" + StateMachine.commandID + ",data="+Common.getHexStringFromBytes(cmdData));
		}
		else
		{
			mReaderHelper.ShowVerboseLogInto("DadaManage>>>>ProcessCommandResult:", "DadaManage>>>>ProcessCommandResult:"+ "ID=" + StateMachine.commandID + ",length="+cmdData.length);
		}
		// nCurrentMsgCommandID is the ID handed to the callback; each case maps its commandID to
		// it, for example commandID 3 becomes 1 and 12 becomes 6.
		int nCurrentMsgCommandID = 0;
		byte[] readerType = null;
		switch(StateMachine.commandID)
		{
		case 1:
		{
			mReaderHelper.ShowVerboseLogInto("DadaManage>>>>ProcessCommandResult:", Common.getHexStringFromBytes(cmdData));
			if(StateMachine.connectedState == false)
			{
				if(checkFormat(cmdData))
				{
					String strPowerup = new String(cmdData);
					// indexOf > 0 needs "100" after the first character, so a reply that starts
					// with "100" does not match here.
					if(strPowerup.indexOf("100") > 0)
					{
						StateMachine.uniMagUnit = 1;
						StateMachine.connectedState = true;
						StateMachine.commandID = 0;
						StateMachine.commandRequireType = 0;
						StateMachine.isTriedSetBaudRate = false;
						mReaderHelper.setConnected();
					}
					else if(strPowerup.startsWith("IDT") || (strPowerup.indexOf("SPP") > 0))
					{
						// MSR3 must also appear after index 0; only unit 4 is then checked against
						// the shuttle channel.
						if(strPowerup.indexOf("MSR3") > 0)
						{
							StateMachine.uniMagUnit = 4;
						}
						else
						{
							StateMachine.uniMagUnit = 2;
						}
						// The reader reports its channel; a mismatch needs the baud rate set again
						if(StateMachine.uniMagUnit == 4 && getChannelVal(cmdData) != mReaderHelper.getShuttleChannel())
						{
							// On this path connectedState stays false and setConnected is not
							// called.
							mReaderHelper.sendCommandSetBaudRate();
						}
						else
						{
							StateMachine.connectedState = true;
							StateMachine.commandID = 0;
							StateMachine.commandRequireType = 0;
							StateMachine.isTriedSetBaudRate = false;
							mReaderHelper.setConnected();
						}
					}
					else
					{
						mReaderHelper.ShowVerboseLogInto("DadaManage>>>>Connected :", "****failed***");
					}
				}
				else
				{
					mReaderHelper.ShowVerboseLogInto("DadaManage>>>>checkForamt:", "****failed***");
					return false; //Failed!
				}
			}
			break;
		}
		case 2:
			// Only a reply that passes checkFormat and has 6 as its first byte changes anything;
			// any other first byte leaves the state as it is and still returns true.
			if(StateMachine.connectedState == false)
			{
				if(checkFormat(cmdData))
				{
					if(6 == cmdData[0])
					{
						// There are three outcomes. With command-to-connect enabled, the reader is
						// set to unit 0 and connected. Otherwise a reader already at unit 0
						// cancels the pending baud-rate command and calls toConnect without
						// setting connectedState. Any other unit connects and keeps its current
						// uniMagUnit.
						if(mReaderHelper.isCommandToConnectEnabled())
						{
							StateMachine.uniMagUnit = 0;
							StateMachine.connectedState = true;
							StateMachine.commandID = 0;
							StateMachine.commandRequireType = 0;
							StateMachine.setBaudRateState = true;
							mReaderHelper.setConnected();
						}
						else if(StateMachine.uniMagUnit == 0)
						{
							StateMachine.commandRequireType = 0;
							StateMachine.setBaudRateState = true;
							StateMachine.uniMagUnit = 0;
							mReaderHelper.cancelCommandSetBaudRate();
							mReaderHelper.toConnect();
						}
						else
						{
							StateMachine.connectedState = true;
							StateMachine.commandID = 0;
							StateMachine.commandRequireType = 0;
							StateMachine.isTriedSetBaudRate = false;
							mReaderHelper.setConnected();
						}
					}
				}
				else 
				{
					return false; //Failed!
				}
			}
			break;
		// These commandIDs share one reply path; the if chain below maps each to its callback ID,
		// and 26 has no mapping, so it keeps 0.
		case 3:
		case 4:
		case 6:
		case 7:
		case 12:
		case 14:
		case 15:
		case 16:
		case 17:
		case 18:
		case 19:
		case 20:
		case 21:
		case 26:
		{
			if(3 == StateMachine.commandID)
			{
				nCurrentMsgCommandID = 1;
			}
			if(4 == StateMachine.commandID)
			{
				nCurrentMsgCommandID = 2;
			}
			if(6 == StateMachine.commandID)
			{
				nCurrentMsgCommandID = 3;
			}
			if(7 == StateMachine.commandID)
			{
				nCurrentMsgCommandID = 4;
			}
			if(14 == StateMachine.commandID)
			{
				nCurrentMsgCommandID = 8;
			}
			if(15 == StateMachine.commandID)
			{
				nCurrentMsgCommandID = 9;
			}
			if(16 == StateMachine.commandID)
			{
				nCurrentMsgCommandID = 10;
			}
			if(17 == StateMachine.commandID)
			{
				nCurrentMsgCommandID = 11;
			}
			if(18 == StateMachine.commandID)
			{
				nCurrentMsgCommandID = 12;
			}
			if(19 == StateMachine.commandID)
			{
				nCurrentMsgCommandID = 13;
			}
			if(20 == StateMachine.commandID)
			{
				nCurrentMsgCommandID = 14;
			}
			if(21 == StateMachine.commandID)
			{
				nCurrentMsgCommandID = 15;
			}
			if(12 == StateMachine.commandID)
			{
				nCurrentMsgCommandID = 6;
			}
			// While connected, the reply must pass checkFormat and goes to the callback first;
			// ReceiveCommandReturn is called after the callback, and then the state returns to
			// idle.
			if(StateMachine.connectedState == true)
			{
				if(checkFormat(cmdData))
				{
					mCallback.onReceiveMsgCommandResult(nCurrentMsgCommandID, cmdData);
					mReaderHelper.ShowVerboseLogInto("DadaManage>>>>", ">>>>>> ReceiveCommandReturn");
					mReaderHelper.ReceiveCommandReturn();
					mReaderHelper.ShowVerboseLogInto("DadaManage>>>>cmdUnknown", ">>>>>> data received");
					StateMachine.commandID = 0;
					StateMachine.commandRequireType = 0;
				}
				else
				{
					return false; //Failed!
				}
			}
			else
			{
				//Not connected: results go to auto config
				if(26 == StateMachine.commandID)
				{
					mReaderHelper.ShowVerboseLogInto("DataManage>>>>", ">>>>>> ReceiveCommandReturn");
					mReaderHelper.ReceiveCommandReturn();
					mReaderHelper.ShowVerboseLogInto("DataManage>>>>cmdUnknown", ">>>>>> data received");
					StateMachine.commandID = 0;
					StateMachine.commandRequireType = 0;
					mReaderHelper.AutoConfigMsgCommandResult(autoConfigMsg.cmdGetLongString, cmdData);
				}
				else  
				{
					// A commandID 7 reply is forwarded to auto config as a settings result.
					if(7 == StateMachine.commandID)
					{
						mReaderHelper.ShowVerboseLogInto("DataManage>>>>", ">>>>>> ReceiveCommandReturn");
						mReaderHelper.ReceiveCommandReturn();
						mReaderHelper.ShowVerboseLogInto("DataManage>>>>cmdUnknown", ">>>>>> data received");
						StateMachine.commandID = 0;
						StateMachine.commandRequireType = 0;
						mReaderHelper.AutoConfigMsgCommandResult(autoConfigMsg.cmdGetSettings, cmdData);
					}
				    else
					{
						// commandID is copied before it is cleared so it can still be tested after
						// StateMachine is reset.
						int backupID = StateMachine.commandID;
						mReaderHelper.ShowVerboseLogInto("DataManage>>>>", ">>>>>> ReceiveCommandReturn");
						mReaderHelper.ReceiveCommandReturn();
						mReaderHelper.ShowVerboseLogInto("DataManage>>>>cmdUnknown", ">>>>>> data received");
						StateMachine.commandID = 0;
						StateMachine.commandRequireType = 0;
						if(26 == backupID)
						{
							mReaderHelper.AutoConfigMsgCommandResult(autoConfigMsg.cmdGetLongString, cmdData);
						}
					}
				}
			}
			break;
		}
		// This acts only while connected. The first byte becomes the flag and the rest the
		// payload; for example a 5-byte buffer gives cmdData[0] and a 4-byte payload. commandID is
		// not reset here.
		case 8:
			if(StateMachine.connectedState == true)
			{
				if (checkFormat(cmdData)) 
				{
					byte flag00 = cmdData[0];
					byte[] newData00 = new byte[cmdData.length-1];
					System.arraycopy(cmdData, 1, newData00, 0, cmdData.length-1);
					mReaderHelper.setSwiptedOkCard();
					mCallback.onReceiveMsgCardData(flag00, newData00);
				}
				else
				{
					return false; //Failed!
				}
			}
			break;
		// Accepts only replies that start with IDT or contain SPP after index 0; this path does
		// not call ReceiveCommandReturn.
		case 9:
		{
			String strGetPowerup = new String(cmdData);
			if(!strGetPowerup.startsWith("IDT") && (strGetPowerup.indexOf("SPP") <= 0))
			{
				return false;
			}
			mReaderHelper.ShowVerboseLogInto("DadaManage>>>>", ">>>>>> ReceiveCommandReturn");
			mReaderHelper.ShowVerboseLogInto("DadaManage>>>>cmdUnknown", ">>>>>> data received");
			StateMachine.commandID = 0;
			StateMachine.commandRequireType = 0;
			mReaderHelper.AutoConfigMsgCommandResult(autoConfigMsg.cmdGetPowerupString, cmdData);
			break;
		}
		// Unlike the shared group above, this case has no connectedState check, so replies are
		// forwarded whether or not the reader is connected.
		case 13:
			if(13 == StateMachine.commandID)
			{
				nCurrentMsgCommandID = 7;
			}
			if (checkFormat(cmdData)) 
			{
				mCallback.onReceiveMsgCommandResult(nCurrentMsgCommandID,(cmdData));
				mReaderHelper.ShowVerboseLogInto("DadaManage>>>>", ">>>>>> ReceiveCommandReturn");
				mReaderHelper.ReceiveCommandReturn();
				mReaderHelper.ShowVerboseLogInto("DadaManage>>>>cmdUnknown", ">>>>>> data received");
				StateMachine.commandID = 0;
				StateMachine.commandRequireType = 0;
			}
			else
			{
				return false; //Failed!
			}
			break;
		// Needs two replies whose first byte is 6 or 21, and only while connected. The first such
		// reply is kept in this.cmdData and is what the callback receives. Trace: reply A with
		// first byte 6 stores A and sets the count to 1; reply B with first byte 21 sets it to 2,
		// the callback gets A, and the count resets to 0. Other replies are logged but not
		// counted.
		case 22:
			if(22 == StateMachine.commandID)
			{
				nCurrentMsgCommandID = 16;
			}
			if(StateMachine.connectedState == true)
			{
				if(cmdData[0] == 6 || cmdData[0] == 21)
				{
					if(this.commandRetCount == 0)
					{
						this.cmdData = cmdData;
					}
					this.commandRetCount++;
				}
				mReaderHelper.ShowVerboseLogInto("DadaManage>>>>ProcessCommandResult:", "******* ID="+ StateMachine.commandID+",data="+Common.getHexStringFromBytes(cmdData));
				if(this.commandRetCount >= 2)
				{
					this.commandRetCount = 0;
					mCallback.onReceiveMsgCommandResult(nCurrentMsgCommandID, this.cmdData);
					mReaderHelper.ShowVerboseLogInto("DadaManage>>>>", ">>>>>> ReceiveCommandReturn");
					mReaderHelper.ReceiveCommandReturn();
					mReaderHelper.ShowVerboseLogInto("DadaManage>>>>cmdUnknown", ">>>>>> data received");
					StateMachine.commandID = 0;
					StateMachine.commandRequireType = 0;
				}
			}
			break;
		case 23:
			if (!checkFormat(cmdData)) 
			{
				return false; //Failed!
			}
			byte flag = cmdData[0];
			byte[] newData = new byte[cmdData.length-1];
			System.arraycopy(cmdData, 1, newData, 0, cmdData.length-1);
			mReaderHelper.setSwiptedOkCard();
			mCallback.onReceiveMsgCardData(flag, newData);
			break;
		// Counts replies as case 22 does, without a connectedState check. It also accepts a framed
		// reply whose bytes are 6 and 2 at the start and 3 just before the end, and reports under
		// callback ID 102.
		case 24:
			if(24 == StateMachine.commandID)
			{
				nCurrentMsgCommandID = 102;
			}
			if(cmdData.length == 1)
			{
				if(cmdData[0] == 6 || cmdData[0] == 21)
				{
					mReaderHelper.WriteLogIntoFile("TestCommand: result = " + Common.getHexStringFromBytes(cmdData));
					if(this.commandRetCount == 0)
					{
						this.cmdData = cmdData;
					}
					this.commandRetCount++;
				}
			}
			else if(cmdData.length > 1)
			{
				if((cmdData[0] == 6) && (cmdData[1] == 2) && (cmdData[cmdData.length-2] == 3))
				{
					byte[] cmdDataX;
					try
					{
						// The inner bytes are used only for the file log; for a 10-byte framed
						// reply, bytes 2 to 7 are logged. Any exception is swallowed, and the full
						// cmdData is still stored and counted.
						cmdDataX = new byte[cmdData.length-4];
						//strip the leading two bytes and the trailing two bytes
						System.arraycopy(cmdData, 2, cmdDataX, 0, cmdData.length-4);
						mReaderHelper.WriteLogIntoFile("TestCommand: String Result = " + new String(cmdDataX));
						mReaderHelper.WriteLogIntoFile("TestCommand: Hex Result = " + Common.getHexStringFromBytes(cmdDataX));
					}catch(Exception e){
					}
					if(this.commandRetCount == 0)
					{
						this.cmdData = cmdData;
					}
					this.commandRetCount++;
				}
			}
			mReaderHelper.ShowVerboseLogInto("DadaManage>>>>ProcessCommandResult:", "******* ID="+ StateMachine.commandID+",data="+Common.getHexStringFromBytes(cmdData));
			if(this.commandRetCount >= 2)
			{
				this.commandRetCount = 0;
				mCallback.onReceiveMsgCommandResult(nCurrentMsgCommandID, this.cmdData);
				mReaderHelper.ShowVerboseLogInto("DadaManage>>>>", ">>>>>> ReceiveCommandReturn");
				mReaderHelper.ReceiveCommandReturn();
				mReaderHelper.ShowVerboseLogInto("DadaManage>>>>cmdUnknown", ">>>>>> data received");
				mReaderHelper.WriteLogIntoFile("TestCommand succeeded.");
				StateMachine.commandID = 0;
				StateMachine.commandRequireType = 0;
			}
			break;
		// Applies the same reader-type rules as case 1 but leaves connection state alone. The
		// result goes to the callback as ID 17 with a one-byte array holding uniMagUnit; for
		// example, a reply starting with IDT that contains MSR3 after index 0 gives {4}.
		case 25:
		{
			String strPowerup = new String(cmdData);
			if(strPowerup.indexOf("100")>0)
			{
				StateMachine.uniMagUnit = 1;
				mReaderHelper.ShowVerboseLogInto("DadaManage>>>>", ">>>>>> ReceiveCommandReturn");
				mReaderHelper.ReceiveCommandReturn();
				mReaderHelper.ShowVerboseLogInto("DadaManage>>>>cmdUnknown", ">>>>>> data received");
				StateMachine.commandID = 0;
				StateMachine.commandRequireType = 0;
				nCurrentMsgCommandID = 17;
				readerType = new byte[1];
				readerType[0] = (byte)StateMachine.uniMagUnit;
				mCallback.onReceiveMsgCommandResult(nCurrentMsgCommandID,readerType);
			}
			else if(strPowerup.startsWith("IDT") || (strPowerup.indexOf("SPP") > 0))
			{
				if(strPowerup.indexOf("MSR3") > 0)
				{
					StateMachine.uniMagUnit = 4;
				}
				else
				{
					StateMachine.uniMagUnit = 2;
				}
				mReaderHelper.ShowVerboseLogInto("DadaManage>>>>", ">>>>>> ReceiveCommandReturn");
				mReaderHelper.ReceiveCommandReturn();
				mReaderHelper.ShowVerboseLogInto("DadaManage>>>>cmdUnknown", ">>>>>> data received");
				StateMachine.commandID = 0;
				StateMachine.commandRequireType = 0;
				nCurrentMsgCommandID = 17;
				readerType = new byte[1];
				readerType[0] = (byte)StateMachine.uniMagUnit;
				mCallback.onReceiveMsgCommandResult(nCurrentMsgCommandID,readerType);
			}
			else
			{
				// On the last try the current uniMagUnit is reported under ID 17 even though the
				// reply was not recognised, and the query ends. Earlier tries return false and wait
				// for another reply.
				if(lastTry == true)
				{
					mReaderHelper.ReceiveCommandReturn();
					StateMachine.commandID = 0;
					StateMachine.commandRequireType = 0;
					nCurrentMsgCommandID = 17;
					readerType = new byte[1];
					readerType[0] = (byte)StateMachine.uniMagUnit;
					mCallback.onReceiveMsgCommandResult(nCurrentMsgCommandID,readerType);//Failed to detect reader
				}
				else
				{
					mReaderHelper.ShowVerboseLogInto("DadaManage>>>>GetAttachedReaderType :", "****failed***");
					return false;
				}
			}
			break;
		}
		// Any reply ends the command and is forwarded to auto config as the baud-rate result,
		// without a format check.
		case 30:
			mReaderHelper.ShowVerboseLogInto("DadaManage>>>>", ">>>>>> ReceiveCommandReturn");
			mReaderHelper.ShowVerboseLogInto("DadaManage>>>>cmdUnknown", ">>>>>> data received");
			StateMachine.commandID = 0;
			StateMachine.commandRequireType = 0;
			mReaderHelper.AutoConfigMsgCommandResult(autoConfigMsg.cmdSetBaudRate, cmdData);
			break;
		default:
			break;
		}
		return true;
	}
	
	/**
	 * Masks the next-to-last byte with 0x38 and keeps bits 3 to 5 in place, unshifted; for example
	 * 0x2D & 0x38 = 0x28. The buffer needs at least two bytes.
	 */
	private byte getChannelVal(byte[] cmdData)
	{
		return (byte)(cmdData[cmdData.length-2] & 0x38);
	}
	
	/**
	 * Validates a reply against commandRequireType; types 1 and 6 also change StateMachine as a
	 * side effect.
	 */
	private boolean checkFormat(byte[] cmdData) 
	{
		boolean checkReturnFormat = false;
		mReaderHelper.ShowVerboseLogInto("DadaManage>>>>>>>>checkFormat", ":commandRequireType="+ StateMachine.commandRequireType);
	    switch(StateMachine.commandRequireType)
	    {
		    case 1:
				// Type 1 needs at least two bytes and a last byte of 13. On success it clears
				// commandID and moves to type 6, so a later check under type 6 only clears
				// commandID and returns false.
				if(cmdData.length >= 2 && cmdData[cmdData.length-1] == 13)
				{
					checkReturnFormat = true;
					StateMachine.commandID = 0;
					StateMachine.commandRequireType = 6;
				}
				break;
		    case 2:
		    case 3:
				// Types 2 and 3 accept a first byte of 6 or 21; an empty array throws here, since
				// no length is checked.
				if(6 == cmdData[0]
				|| 21 == cmdData[0])
				{
					checkReturnFormat = true;
				}
				break;
		    case 4:
				if(cmdData.length < 2)
				{
					return false;
				}
				// Bit 2 of the first byte selects the check: with 0, the payload's hex must end in
				// "0d"; with 4, it must start with "02" and end with "03".
				byte flag = (byte)(cmdData[0] & 0x04);
				byte[] newData = new byte[cmdData.length-1];
				System.arraycopy(cmdData, 1, newData, 0, cmdData.length-1);
				String hexData = Common.getHexStringFromBytes(newData );
				String strCardData = new String(newData);
				// A payload with TSPPMSR at index 0 to 2, or one starting with IDT, is rejected as
				// a power-up string when it is shorter than 15 characters.
				int id = strCardData.indexOf("TSPPMSR");
				if( (id >= 0 && id <= 2) || strCardData.startsWith("IDT")) 
				{
					if(strCardData.length()<15)
					{
						mReaderHelper.ShowVerboseLogInto("**Card Data**", "***Ignore the power up string***");
						return false;
					}
				}
				if (flag == 0) 
				{	// Non-encrypted MSR
					if (hexData.endsWith("0d")  ) 
					{
						checkReturnFormat = true;
					} 
					else 
					{
						mReaderHelper.WriteLogIntoFile("DadaManage>>checkForamt>> Data Not ends with 0d,<length="+cmdData.length +">");
						mReaderHelper.ShowVerboseLogInto("**Card Data**", "***Not end with 0d***");
						checkReturnFormat = false;
					}
				}
				if (flag == 4)
				{	// Encrypted MSR
					if (hexData.startsWith("02")  && hexData.endsWith("03")) 
					{
						checkReturnFormat = true;
					} 
					else
					{
						mReaderHelper.WriteLogIntoFile("DadaManage>>>> Data Not ends with 03,<length="+ cmdData.length  +">");
						mReaderHelper.ShowVerboseLogInto("**Card Data**", "***Not end with 03***");
						checkReturnFormat = false;
					}
				}
				break;
		    case 5:
				// Type 5 accepts two or more characters that contain 100 or SPP anywhere or that
				// start with IDT; contains also matches at index 0, unlike the indexOf > 0 tests
				// in ProcessCommandResult.
				String strPowerup = new String(cmdData);
				if(strPowerup.length() >= 2 && (strPowerup.contains("100") || strPowerup.startsWith("IDT") || strPowerup.contains("SPP")))
				{
					checkReturnFormat = true;
				}
				break;
			// Type 6 clears commandID and always returns false.
			case 6:
				StateMachine.commandID = 0;
				break;
			default:
				break;
	    }
		
		return checkReturnFormat;
	}
	
	/**
	 * Recognises card data by its framing alone. A first byte of 0 with hex ending in "0d" passes,
	 * as does a first byte of 4 with a second byte of 2 and hex ending in "03". Example: {4, 2,
	 * ..., 3} passes, but {4, 5, ..., 3} does not.
	 */
	private boolean checkCardData(byte[] cmdData) 
	{
		if(cmdData.length < 2)
		{
			return false;
		}
		String hexData = Common.getHexStringFromBytes(cmdData );
		if (cmdData[0] == 0 && hexData.endsWith("0d")) 
		{
			return true;
		}
		if (cmdData[0] == 4 && cmdData[1] == 2) 
		{
			if (hexData.endsWith("03")) 
			{
				return true;
			}
			else
			{
				mReaderHelper.ShowVerboseLogInto("**Card Data**", "***Not end with 03***");
			}
		}
		return false;
	}
	
	/**
	 * Discards any partial count for two-reply commands 22 and 24, so the next accepted reply
	 * starts again at 0; this.cmdData is left as is and is overwritten by the next first reply.
	 */
	public void resetClrBufferCount()
	{
		this.commandRetCount = 0;
	}
	
	/**
	 * Counts accepted replies for commandID 22 or 24 and returns to 0 once the callback fires at
	 * 2.
	 */
	private int commandRetCount=0;
	/**
	 * Holds the first accepted reply of a two-reply command, which is passed to the callback
	 * instead of the second.
	 */
	private byte[] cmdData = null;
	private uniMagReaderHelper mReaderHelper = null;
	private uniMagReaderMsg mCallback = null;
}
