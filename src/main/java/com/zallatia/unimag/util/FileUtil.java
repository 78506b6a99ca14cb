/*
 * Static wrappers over Environment and SimpleDateFormat. isSDCardPresent counts only storage
 * mounted for writing, so read-only storage reports false.
 */
package com.zallatia.unimag.util;

import android.os.Environment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * External storage (SD card) and file name helpers.
 */
public class FileUtil {

    public static boolean isSDCardPresent() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * The root of the external storage, without a trailing slash.
     */
    public static String getSDCardRootPath() {
        String path = Environment.getExternalStorageDirectory().getAbsolutePath();
        // The length check keeps a root of "/" from being trimmed to an empty string.
        while (path.length() > 1 && path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        return path;
    }

    /**
     * The date as text fit for a file name, e.g. 20240131-235959-123.
     */
    public static String getDateFilename(Date date) {
        // A new formatter is made per call, so no SimpleDateFormat instance, which is not
        // thread-safe, is shared between threads.
        return new SimpleDateFormat("yyyyMMdd-HHmmss-SSS", Locale.US).format(date);
    }
}
