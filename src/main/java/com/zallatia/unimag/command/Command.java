/*
 * Holds one reader command: its base command string, a default timeout, a parameter map and the
 * raw response bytes. CommandExecutor stores the response through the package-private setResponse
 * and then calls isResponseFormatValid. That check wants a leading 06 or 15 byte, a closing 03
 * byte, and an LRC byte after the 03 that matches the one computed here. The protected flags tell
 * the executor which threads to start and how to power the reader.
 */
package com.zallatia.unimag.command;

import com.zallatia.unimag.util.CommUtil;
import com.zallatia.unimag.util.Log;

import java.util.HashMap;

public abstract class Command {
	protected static final String	LOG_TAG					= "Command";

	public static String SET_BAUD_RATE = "02534101";
	public static String GET_VERSION = "02522203";
	public static String GET_SETTINGS = "02522003";
	public static String GET_SERIAL_NUMBER = "02524E03";
	public static String GET_NEXT_KSN = "02525103";
	public static String DEFAULT_ALL_SETTING = "02531803";
	public static String GET_CHALLENGE = "02528003";

    private String	baseCommand;
    private int		defaultTimeoutInMilliseconds;

    private HashMap<String, Object> parameterMap = new HashMap<String, Object>();

    /**
     * Null until the executor sets a response; clearResponse and reset set it back to null.
     */
    protected byte[] responseByteArray;

    /**
     * Read by CommandExecutor: useSender and useReceiver decide whether the sender and receiver
     * threads are created, powerNeeded starts or stops the power supplier, and send_2_4K picks the
     * 2.4K power-up frequency instead of 2K.
     */
    protected boolean	useSender 	= true;
    protected boolean	useReceiver = true;
    protected boolean	powerNeeded = false;
    protected boolean	send_2_4K = false;

    public Command(String commandString, int timeout) {
        this.baseCommand = commandString;
        this.defaultTimeoutInMilliseconds = timeout;
    }

    /**
     * Only the base command string goes into the package; values from addParameter and the default
     * timeout are not used here.
     */
    public String createSendCommand() {
        return CommUtil.packageCommand(750,getBaseCommand(), 1500);
    }

    /**
     * Null keys are dropped; a repeated key replaces the earlier value.
     */
    public void addParameter(String key, Object value) {
        if (key != null) {
            this.parameterMap.put(key, value);
        }
    }

    public void reset() {
        clearParameters();
        clearResponse();
    }

    public boolean isResponseFormatValid() {
        if (responseByteArray == null || responseByteArray.length <= 0) {
            return false;
        }

        // check the preamble 06 or 15
        if (responseByteArray[0] != 0x06 && responseByteArray[0] != 0x15 ) {
            return false;
        }

        // Find Byte 03 from the end, before the last byte (the LRC, which may itself be 03)
        int zero3Position = -1;
        // A one-byte response never enters this loop, so the position stays -1. Index 0 can never
        // match, because byte 0 already passed the 06/15 check, so the > 0 test below fails only
        // when no 03 is found.
        for (int i = responseByteArray.length-2; i >= 0 ; i--) {
            if (0x03 == responseByteArray[i]) {
                zero3Position = i;
                break;
            }
        }

        // Zero 3 byte found?
        if (zero3Position > 0) {
            // For a response 06 41 42 03 L, the scan stops at index 3. The three bytes 41 42 03,
            // from index 1 up to and including the 03, are checked, and L at index 4 is the
            // response LRC.
            byte[] dataByteArray = new byte[zero3Position];
            System.arraycopy(responseByteArray, 1, dataByteArray, 0, zero3Position);

            byte calculatedLRC = CommUtil.getLRC(dataByteArray);
            Log.d(LOG_TAG, "calculated LRC is ["+calculatedLRC+ "]");

            // get response LRC: the 0x03 found is never the last byte, so it is always there
            byte responseLRC = responseByteArray[zero3Position+1];
            Log.d(LOG_TAG, "response LRC is ["+responseLRC+ "]");

            // compare the caculated LRC?
            if (calculatedLRC != responseLRC) {
                return false;
            }
        } else {
            return false;
        }

        return true;
    }

    public void clearParameters() {
        this.parameterMap.clear();
    }

    public String getBaseCommand() {
        return baseCommand;
    }

    /**
     * Returns the default timeout for defaultTimeoutInMilliseconds.
     * @return int
     */
    public int getDefaultTimeoutInMilliseconds() {
        return defaultTimeoutInMilliseconds;
    }

    /**
     * Returns the same array as getResponse, not a copy.
     */
    public byte[] getRealData() {
        return getResponse();
    }

    public byte[] getResponse() {
        return this.responseByteArray;
    }

    /**
     * Decodes with the platform default charset and needs a response to have been set.
     */
    public String getResponseString() {
        return new String(responseByteArray);
    }

    void setResponse(byte[] byteArray) {
        this.responseByteArray = byteArray;
    }

    /**
     * Clear the response.
     */
    void clearResponse() {
        this.responseByteArray = null;
    }

    public boolean toUseReceiver() {
        return useReceiver;
    }

    public boolean toUseSender() {
        return useSender;
    }

    public synchronized boolean isPowerNeeded() {
        return powerNeeded;
    }

    public synchronized boolean toSend_2_4K() {
        return send_2_4K;
    }
}
