/*
 * Declares every callback the reader library makes into the app, from the grant asked before
 * connecting to the card data, command results, failure codes and auto-config reports. An
 * implementation must return from getUserGrant to let the connect go on, and should expect any
 * method on a library thread.
 */
package IDTech.MSR.uniMag;

import IDTech.MSR.XMLManager.StructConfigParameters;

/**
 * The app's callback for uniMagReader: plug-in, connect, swipe, command results, auto-config
 * progress and failures. Calls arrive on the library's threads.
 */
public interface uniMagReaderMsg {
	/** Asks the user before connecting; type 0 is the headset plug-in prompt. */
	public boolean getUserGrant(int type, String message);

	public void onReceiveMsgToConnect();

	public void onReceiveMsgConnected();

	public void onReceiveMsgDisconnected();

	public void onReceiveMsgTimeout(String message);

	public void onReceiveMsgToSwipeCard();

	public void onReceiveMsgProcessingCardData();

	/** flag: the reader's flag byte (0x04 set: encrypted data); data: the card data after it. */
	public void onReceiveMsgCardData(byte flag, byte[] data);

	/** {0} as result when the reader did not answer. */
	public void onReceiveMsgCommandResult(int commandID, byte[] result);

	/** 5: no profile loaded yet; 6: the XML file could not be read. */
	public void onReceiveMsgFailureInfo(int index, String message);

	public void onReceiveMsgAutoConfigProgress(int percent);

	public void onReceiveMsgAutoConfigProgress(int percent, double result, String profileName);

	/**
	 * Gets the profile auto-config settled on, both after a fresh search and when a saved profile
	 * is reported without searching.
	 */
	public void onReceiveMsgAutoConfigCompleted(StructConfigParameters profile);
}
