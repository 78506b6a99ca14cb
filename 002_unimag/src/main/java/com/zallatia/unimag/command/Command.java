package com.zallatia.unimag.command;

import com.zallatia.unimag.util.CommUtil;
import com.zallatia.unimag.util.Log;

import java.util.HashMap;

/**
 * Base for one device command: holds the command string, a default timeout, named parameters and
 * the raw response that the executor stores.
 */
abstract public class Command {
	protected static final String LOG_TAG = "Command";
	public static String SET_BAUD_RATE = "02534101";
	
	public static String GET_VERSION = "02522203";
	public static String GET_SETTINGS = "02521f03";	
	public static String GET_SERIAL_NUMBER = "02524E03";
    public static String GET_NEXT_KSN = "02525103";
    public static String DEFAULT_ALL_SETTING = "02531803";

	private String baseCommand = "";
	private int defaultTimeoutInMilliseconds;	

	private HashMap<String, Object> parameterMap = new HashMap<String, Object>();
	protected byte[] responseByteArray;

	protected boolean useSender = true;
	protected boolean useReceiver = true;
	protected boolean powerNeeded = false;
	
	public Command(String commandString, int timeout) {
		baseCommand = commandString;
		defaultTimeoutInMilliseconds = timeout;
	}
	
	/**
	 * CommandSenderTwo plays whatever this returns, so an override changes the waveform that is
	 * sent.
	 */
	public String createSendCommand() {
		return CommUtil.packageCommand(
								800, 
								this.getBaseCommand(),
								6000);
	}
	
	/**
	 * A null name is ignored. A repeated name replaces the earlier value.
	 */
	public void addParameter(String paramName, Object paramValue) {
		if (paramName != null)
			parameterMap.put(paramName, paramValue);
	}

	public void reset() {
		clearParameters();
		clearResponse();
	}
	
	/**
	 * Valid only if the response starts with ACK or NAK, has a 0x03 after index 0, and the byte
	 * after the last 0x03 equals the LRC. Null or empty input returns false.
	 */
	public boolean isResponseFormatValid() {
		
		if (responseByteArray != null && responseByteArray.length > 0) {
			// first byte must be ACK (0x06) or NAK (0x15)
			if (responseByteArray[0] != 6 && 
				responseByteArray[0] != 21) {
					return false;
			}

			int zero3Position = -1;
			// Scans from the end, so an 0x03 inside the data does not end the frame early.
			for (int i = responseByteArray.length - 1; i >= 0; i--) {
				if (0x3 == responseByteArray[i]) {
					zero3Position = i;
					break;
				}
			}
			
			if (zero3Position <= 0 || zero3Position + 1 > responseByteArray.length) {
				// no 03 or wrong position
				return false;
			}
			
			byte[] dataByteArray = new byte[zero3Position];
			
			// Covers the bytes after ACK/NAK up to and including the 0x03. Example: [06, A, B, 03,
			// L] gives position 3, so the LRC is taken over A, B, 03.
			System.arraycopy(responseByteArray, 1, dataByteArray, 0, zero3Position);
			byte calculatedLRC = CommUtil.getLRC(dataByteArray);
			
			Log.d(LOG_TAG, "calculated LRC is [" + calculatedLRC + "]");
			
			// With no byte after 0x03, -1 stays as the expected value. Such a frame passes only if
			// the computed LRC is also -1.
			byte responseLRC = -1;
			if (zero3Position + 1  < responseByteArray.length) {
				responseLRC = responseByteArray[zero3Position + 1];
				Log.d(LOG_TAG, "response LRC is [" + responseLRC + "]");
			} else {
				Log.d(LOG_TAG, "No response LRC");
			}
			
			if (calculatedLRC != responseLRC) {
				return false;
			}
			
			return true;
			
		} else {			
			return false;
		}
		
	}
	
	public void clearParameters() {
		parameterMap.clear();
	}

	public String getBaseCommand() {
		return this.baseCommand;
	}

	public int getDefaultTimeoutInMilliseconds() {
		return this.defaultTimeoutInMilliseconds;
	}
	
	public byte[] getRealData() {
		return getResponse();
	}
	
	public byte[] getResponse() {
		return this.responseByteArray;
	}
	
	public String getResponseString() {
		// Requires a response to be set. A null array makes the String constructor throw.
		return new String(responseByteArray);
	}
	
	/** 
	 * setResponse - an internal method allowing CommandExecutor to set the response.
	 * 
	 * @param byteArray the data returned from the last issued command
	 */
	void setResponse(byte[] byteArray) {
		this.responseByteArray = byteArray;		
	}
	
	void clearResponse() {
		this.responseByteArray = null;		
	}	
		
	public boolean toUseReceiver() {
		return this.useReceiver;
	}
	
	public boolean toUseSender() {
		return this.useSender;
	}

	public synchronized boolean isPowerNeeded() {
		return this.powerNeeded;
	}

}
