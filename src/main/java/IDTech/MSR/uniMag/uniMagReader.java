/*
 * A thin wrapper: each method forwards to the single uniMagReaderHelper made in the constructor,
 * so all state, threads and callbacks live there. ExampleApp shows the usual order:
 * setConfigurationXMLFile, reloadXMLFile and registerListen. Commands and startSwipeCard follow
 * once connected, and unregisterListen and release come at the end. The nested enums are shared
 * with StructConfigParameters, which indexes its support table by ReaderType ordinal.
 */
package IDTech.MSR.uniMag;

import IDTech.MSR.XMLManager.StructConfigParameters;

import android.content.Context;

/**
 * The public entry of the library: an app creates it with its callback and context and drives the
 * reader through it. Every call is handed to the uniMagReaderHelper behind it.
 */
public class uniMagReader {
	/** Reader models. UM_OR_PRO: a UM or a UM Pro, which answer alike. */
	public enum ReaderType {
		/**
		 * Order matters: StructConfigParameters sizes its support table by these values and
		 * indexes it by ordinal, so inserting or reordering values changes which slot a status
		 * belongs to.
		 */
		UM, UM_PRO, UM_II, SHUTTLE, UM_OR_PRO, UNKNOWN
	}

	/** How well this phone's profile is known to work with a reader type. */
	public enum SupportStatus {
		/**
		 * MAYBE_SUPPORTED is also what StructConfigParameters.querySupportStatus gives for
		 * UM_OR_PRO when the UM and UM_PRO slots differ.
		 */
		SUPPORTED, UNSUPPORTED, MAYBE_SUPPORTED
	}

	/** Read by reflection in the firmware tool (uniMagSDKToolsHelper.setUniMagReader). */
	private uniMagReaderHelper myUniMagReaderHelper = null;

	public uniMagReader(uniMagReaderMsg callback, Context context) {
		// The helper is created once here and never replaced, so the callback and context stay
		// fixed for this reader's lifetime.
		myUniMagReaderHelper = new uniMagReaderHelper(callback, context);
	}

	/** Listens for headset plug events; a plug-in asks getUserGrant and then connects. */
	public void registerListen() {
		// In ExampleApp, a headset plug broadcast with state 1 after this call ends in
		// onReceiveMsgConnected.
		myUniMagReaderHelper.registerListen();
	}

	public void unregisterListen() {
		myUniMagReaderHelper.unregisterListen();
	}

	/** Disconnects, restores the audio levels and reports onReceiveMsgDisconnected. */
	public void release() {
		myUniMagReaderHelper.release();
	}

	public void setConfigurationXMLFile(String strXMLFilePathName) {
		myUniMagReaderHelper.setConfigurationXMLFile(strXMLFilePathName);
	}

	/** Loads this phone's profile from the XML file set; false when the phone is not in it. */
	public boolean reloadXMLFile(boolean bAutomaticallyUpdate) {
		// ExampleApp calls this after setConfigurationXMLFile, prints the result and goes on even
		// when it is false.
		return myUniMagReaderHelper.reloadXMLFile(bAutomaticallyUpdate);
	}

	public String getXMLVersionInfo() {
		return myUniMagReaderHelper.getXMLVersionInfo();
	}

	public boolean connectWithProfile(StructConfigParameters profile) {
		return myUniMagReaderHelper.connectWithProfile(profile);
	}

	/** Connect by the set-baud-rate command instead of the power-up string. */
	public void useCommandToConnect(boolean enable) {
		myUniMagReaderHelper.useCommandToConnect(enable);
	}

	public boolean getConnected() {
		return myUniMagReaderHelper.getConnected();
	}

	public ReaderType getAttachedReaderType() {
		// ExampleApp reads this only after onReceiveMsgConnected has arrived.
		return myUniMagReaderHelper.getAttachedReaderType();
	}

	public SupportStatus getSupportStatus(ReaderType readerType) {
		return myUniMagReaderHelper.getSupportStatus(readerType);
	}

	public String getInfoManufacture() {
		return myUniMagReaderHelper.getInfoManufacture();
	}

	public String getInfoModel() {
		return myUniMagReaderHelper.getInfoModel();
	}

	public int getSDKMajorVersionInfo() {
		return myUniMagReaderHelper.getSDKMajorVersionInfo();
	}

	public int getSDKMinorVersionInfo() {
		return myUniMagReaderHelper.getSDKMinorVersionInfo();
	}

	/** The Android API level of this phone. */
	public static int getSDKVersionNumber() {
		// Static, so it works before any reader exists.
		return uniMagReaderHelper.getSDKVersionNumber();
	}

	public boolean startSwipeCard() {
		// In ExampleApp, a swipe after this call arrives as onReceiveMsgCardData.
		return myUniMagReaderHelper.startSwipeCard();
	}

	public boolean stopSwipeCard() {
		return myUniMagReaderHelper.stopSwipeCard();
	}

	public boolean getIsToSwipeCard() {
		return myUniMagReaderHelper.getIsToSwipeCard();
	}

	public boolean isSwipeCardRunning() {
		return myUniMagReaderHelper.isSwipeCardRunning();
	}

	/** Seconds, at least 10. */
	public boolean setTimeoutOfSwipeCard(int timeoutValue) {
		return myUniMagReaderHelper.setTimeoutOfSwipeCard(timeoutValue);
	}

	public boolean sendCommandGetVersion() {
		// The version comes back later through onReceiveMsgCommandResult, which ExampleApp waits
		// for.
		return myUniMagReaderHelper.sendCommandGetVersion();
	}

	public boolean sendCommandGetSetting() {
		return myUniMagReaderHelper.sendCommandGetSetting();
	}

	public boolean sendCommandGetSerialNumber() {
		return myUniMagReaderHelper.sendCommandGetSerialNumber();
	}

	public boolean sendCommandGetNextKSN() {
		return myUniMagReaderHelper.sendCommandGetNextKSN();
	}

	public boolean sendCommandGetAttachedReaderType() {
		return myUniMagReaderHelper.sendCommandGetAttachedReaderType();
	}

	public boolean sendCommandTurnOnTDES() {
		return myUniMagReaderHelper.sendCommandTurnOnTDES();
	}

	public boolean sendCommandTurnOnAES() {
		return myUniMagReaderHelper.sendCommandTurnOnAES();
	}

	public boolean sendCommandEnableErrNotification() {
		return myUniMagReaderHelper.sendCommandEnableErrNotification();
	}

	public boolean sendCommandDisnableErrNotification() {
		return myUniMagReaderHelper.sendCommandDisnableErrNotification();
	}

	public boolean sendCommandEnableExpDate() {
		return myUniMagReaderHelper.sendCommandEnableExpDate();
	}

	public boolean sendCommandDisableExpDate() {
		return myUniMagReaderHelper.sendCommandDisableExpDate();
	}

	public boolean sendCommandEnableForceEncryption() {
		return myUniMagReaderHelper.sendCommandEnableForceEncryption();
	}

	public boolean sendCommandDisableForceEncryption() {
		return myUniMagReaderHelper.sendCommandDisableForceEncryption();
	}

	/** prePAN 0 to 6. */
	public boolean sendCommandSetPrePAN(int prePAN) {
		return myUniMagReaderHelper.sendCommandSetPrePAN(prePAN);
	}

	public boolean sendCommandDefaultGeneralSettings() {
		return myUniMagReaderHelper.sendCommandDefaultGeneralSettings();
	}

	public boolean sendCommandClearBuffer() {
		return myUniMagReaderHelper.sendCommandClearBuffer();
	}

	public boolean startAutoConfig(boolean enableOverwriteResult) {
		return myUniMagReaderHelper.startAutoConfig(enableOverwriteResult);
	}

	/**
	 * strXMLFilename: the file holding the templates to try; enableOverwriteResult: true searches
	 * anew, false reports the result saved by an earlier search.
	 */
	public boolean startAutoConfig(String strXMLFilename, boolean enableOverwriteResult, int method) {
		return myUniMagReaderHelper.startAutoConfig(strXMLFilename, enableOverwriteResult, method);
	}

	public void stopAutoConfig() {
		myUniMagReaderHelper.stopAutoConfig();
	}

	public boolean getAutoConfigRunning() {
		return myUniMagReaderHelper.getAutoConfigRunning();
	}

	/** Lets auto-config start without a headset plug-in event. */
	public void setTestModeForAutoConfig(boolean bTestMode) {
		myUniMagReaderHelper.setTestModeForAutoConfig(bTestMode);
	}

	public boolean testSwipeCard() {
		return myUniMagReaderHelper.testSwipeCard();
	}

	public boolean stopTestSwipeCard() {
		return myUniMagReaderHelper.stopTestSwipeCard();
	}

	public boolean testCommand() {
		return myUniMagReaderHelper.testCommand();
	}

	public void screenOn() {
		myUniMagReaderHelper.screenOn();
	}

	public void setSaveLogEnable(boolean bSaveLog) {
		myUniMagReaderHelper.setSaveLogEnable(bSaveLog);
	}

	public void setVerboseLoggingEnable(boolean verbose) {
		myUniMagReaderHelper.setVerboseLoggingEnable(verbose);
	}

	/** Deletes the text and wave logs; returns how many files were found. */
	public int deleteLogs() {
		return myUniMagReaderHelper.deleteLogs();
	}
}
