/*
 * Callback contract for reader command replies: the command ID tells which request produced a
 * result byte array or timed out.
 */
package IDTech.MSR.uniMag;

public interface autoConfigMsg {
	public final static int cmdUnknown = 0;
	public final static int cmdGetPowerupString = 3;
	public final static int cmdGetSettings = 4;
	public final static int cmdSetBaudRate = 5;
	public final static int cmdGetLongString = 6;
	
	public void onReceiveMsgCommandResult(int commandID, byte[] result);
	public void onReceiveMsgTimeout(int commandID, String message);
}
