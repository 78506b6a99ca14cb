/*
 * Declares the four callbacks the firmware tool reports through: challenge and update outcomes as
 * result codes, block progress during an update, and command replies. The calls come from library
 * threads, so anything that touches Android views has to be posted to the main thread.
 */
package IDTech.MSR.uniMag.UniMagTools;

/**
 * The app's callback for uniMagSDKToolsHelper. Calls arrive on the library's threads.
 * Challenge results: 200 challenge received (data: the challenge, the bytes between 02 and 03 of
 * the reply), 201 no answer, 202 refused by the reader, 203 no BIN file loaded.
 * Update results: 300 done, 301 no answer, 302 refused by the reader, 306 no BIN file loaded,
 * 308 / 309 data for the bootloader not 8 / 24 bytes long.
 */
public interface uniMagReaderToolsMsg {
	public void onReceiveMsgChallengeResult(int result, byte[] data);

	public void onReceiveMsgUpdateFirmwareResult(int result);

	/** The 1-based number of the BIN block being sent. */
	public void onReceiveMsgUpdateFirmwareProgress(int blockNum);

	/** The reply to sendCommandGetVersoin (commandID 3, as the reader's get version); {0}: no answer. */
	public void onReceiveMsgCommandResult(int commandID, byte[] result);
}
