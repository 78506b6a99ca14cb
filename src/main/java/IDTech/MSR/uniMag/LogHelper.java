/*
 * Writes time-stamped or raw lines to a text file while saving is on, and sends verbose messages
 * to logcat. The file name is fixed at the first write, from the time of that write. Each line
 * opens, appends to and closes the file, and the synchronized append makes lines from several
 * threads go in one at a time.
 */
package IDTech.MSR.uniMag;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The SDK's text log. While saving is on, lines are appended to IDT_UniMag_Log_Txt_<time>.txt in the
 * log folder (the folder wavParser keeps its wave logs in, so deleteLogFiles removes both).
 * Verbose messages go to logcat.
 */
public class LogHelper {
	private volatile boolean bVerbose;
	private volatile boolean bSaveLog;
	private final String strLogFolder;
	private String strLogFileName = null;

	public LogHelper(boolean verbose, boolean saveLog, Context ctx) {
		bVerbose = verbose;
		bSaveLog = saveLog;
		// Chosen once here: the external storage root if mounted, otherwise the app's files
		// folder; later mounts or unmounts are not followed.
		if (Common.isStorageExist())
			strLogFolder = Common.getSDRootFilePath();
		else
			strLogFolder = Common.getApplicationPath(ctx);
	}

	public void setVerboseLogging(boolean verbose) {
		bVerbose = verbose;
	}

	public void setEnableSaveLog(boolean saveLog) {
		bSaveLog = saveLog;
	}

	/** Appends the line with a time stamp in front. */
	public void WriteLog(String strLogInfo) {
		// A new SimpleDateFormat on each call, because instances of that class are not thread-safe
		// and lines come from several threads.
		if (bSaveLog)
			append(new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(new Date()) + " " + strLogInfo);
	}

	/** Appends the line as it is. */
	public void WriteCleanLog(String strLogInfo) {
		if (bSaveLog)
			append(strLogInfo);
	}

	public void debug(String tag, String message) {
		if (bVerbose)
			Log.v(tag, message == null ? "null" : message);
	}

	private synchronized void append(String line) {
		// Named once per LogHelper, so all of this object's lines go to one file, even if saving
		// is turned off and on again.
		if (strLogFileName == null)
			strLogFileName = strLogFolder + File.separator + "IDT_UniMag_Log_Txt_"
					+ new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".txt";
		FileWriter writer = null;
		try {
			writer = new FileWriter(strLogFileName, true);
			writer.write(line + "\r\n");
		} catch (IOException e) {
			// A failed write only logs a warning; the line is lost and later lines still try to
			// write.
			Log.w("LogHelper", "cannot write log file " + strLogFileName + ": " + e);
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e) {
				}
			}
		}
	}
}
