/*
 * Builds a new AutoConfig for every start, because a Thread runs only once. It passes on the
 * helper, save-log and command settings stored here, and the same mutex every time. Only a forced
 * search is remembered, so stopAutoConfig has something to halt. setThreadStoped forgets it once
 * the search has reported.
 */
package IDTech.MSR.uniMag;

import android.content.Context;

import com.zallatia.unimag.autoconfig.AutoConfig;
import com.zallatia.unimag.autoconfig.AutoConfigClient;

/**
 * What uniMagReaderHelper starts and stops auto-config through. Each start runs a fresh
 * AutoConfig (a Thread runs once), which reports back to the client.
 */
public class AutoConfigAdapter {
	private final AutoConfigClient client;
	private final Context mContext;
	private final Object mutex;
	private uniMagReaderHelper myUniMagReaderHelper = null;
	private boolean bSaveLog = false;
	private boolean bSupportCommands = false;
	private volatile AutoConfig myAutoConfig = null;

	public AutoConfigAdapter(AutoConfigClient _client, Context ctx, Object _mutex) {
		client = _client;
		mContext = ctx;
		mutex = _mutex;
	}

	/** The next search starts again from the first profile. */
	public static void resetProfileTriedIndex() {
		AutoConfig.resetProfileTriedIndex();
	}

	public void setUniMagReaderHelper(uniMagReaderHelper helper) {
		myUniMagReaderHelper = helper;
	}

	public void setEnableSaveLog(boolean value) {
		bSaveLog = value;
	}

	public void setSupportCommands(boolean value) {
		bSupportCommands = value;
	}

	/**
	 * Forced: starts the search thread over the templates in strXMLFilename. Not forced: the saved
	 * result is reported to the client before this returns, and no thread runs. True either way:
	 * the result comes through the client.
	 */
	public boolean startAutoConfig(String strXMLFilename, boolean enableOverwriteResult, int method) {
		// Any earlier search is stopped first, so at most one forced search is ever remembered.
		stopAutoConfig();
		AutoConfig autoConfig = new AutoConfig(client, mContext, mutex);
		autoConfig.setUniMagReaderHelper(myUniMagReaderHelper);
		autoConfig.setEnableSaveLog(bSaveLog);
		autoConfig.setSupportCommands(bSupportCommands);
		// A non-forced run reports the saved result and starts no thread, so there is nothing to
		// remember or stop.
		if (enableOverwriteResult)
			myAutoConfig = autoConfig;
		autoConfig.startAutoConfig(strXMLFilename, enableOverwriteResult, method);
		return true;
	}

	/** Stops a running search and waits (up to a few seconds) for it to acknowledge. */
	public void stopAutoConfig() {
		// Read once into a local because the volatile field can be cleared by setThreadStoped at
		// any time; the field is cleared before stopping.
		AutoConfig autoConfig = myAutoConfig;
		myAutoConfig = null;
		if (autoConfig != null && autoConfig.isAlive())
			autoConfig.safeStop();
	}

	/** The search has reported its result; nothing is left to stop. */
	public void setThreadStoped() {
		myAutoConfig = null;
	}
}
