/*
 * Stateless static helpers for hex text, storage paths, file checks, elapsed time and the sample
 * rates the reader path accepts.
 */
package IDTech.MSR.uniMag;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.Locale;

/**
 * Small helpers shared by the reader path, the firmware tool and auto-config.
 */
public class Common {
	private static final int[] INPUT_FREQUENCIES = { 8000, 16000, 22050, 24000, 32000, 44100, 48000 };
	private static final int[] OUTPUT_FREQUENCIES = { 48000, 44100, 24000 };

	/** Two lower-case hex digits per byte, no separators; null gives "". */
	public static String getHexStringFromBytes(byte[] data) {
		if (data == null)
			return "";
		StringBuilder sb = new StringBuilder(data.length * 2);
		for (byte b : data)
			sb.append(String.format("%02x", b & 0xff));
		return sb.toString();
	}

	public static boolean isStorageExist() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public static String getSDRootFilePath() {
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}

	public static String getApplicationPath(Context ctx) {
		return ctx.getFilesDir().getAbsolutePath();
	}

	public static boolean isFileExist(String strFileName) {
		if (strFileName == null)
			return false;
		return new File(strFileName).exists();
	}

	public static long getCurrentTime() {
		return System.currentTimeMillis();
	}

	/** Milliseconds since beginTime. */
	public static long getTimeLastMs(long beginTime) {
		return System.currentTimeMillis() - beginTime;
	}

	/** Seconds since beginTime (a System.currentTimeMillis value), three decimals. */
	public static String getTimeInfoMs(long beginTime) {
		// If 1234 ms have passed, the result is "1.234"; Locale.US keeps the decimal point a dot
		// whatever the phone's language.
		return String.format(Locale.US, "%.3f", getTimeLastMs(beginTime) / 1000.0);
	}

	public static String getDoubleValue(double value) {
		// Four decimals with a dot, e.g. 0.5 gives "0.5000".
		return String.format(Locale.US, "%.4f", value);
	}

	/**
	 * True when the recorder can take inputFrequency and the command wave can be played at
	 * outputFrequency.
	 */
	public static boolean checkFrequencySupported(int inputFrequency, int outputFrequency) {
		// 44100 in with 48000 out passes; 44100 in with 22050 out fails, because 22050 is only in
		// the input list.
		boolean in = false;
		for (int f : INPUT_FREQUENCIES)
			if (f == inputFrequency)
				in = true;
		boolean out = false;
		for (int f : OUTPUT_FREQUENCIES)
			if (f == outputFrequency)
				out = true;
		return in && out;
	}
}
