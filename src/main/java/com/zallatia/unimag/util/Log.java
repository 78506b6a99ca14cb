/*
 * Each method hands tag and text to the android.util.Log method of the same letter. Only the
 * message is guarded: a null tag goes through unchanged.
 */
package com.zallatia.unimag.util;

/**
 * Logging front for the library: forwards to android.util.Log. A null message is logged as
 * "null" instead of failing.
 */
public class Log {

    public static void v(String tag, String msg) {
        android.util.Log.v(tag, String.valueOf(msg));
    }

    public static void d(String tag, String msg) {
        android.util.Log.d(tag, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        android.util.Log.i(tag, String.valueOf(msg));
    }

    public static void w(String tag, String msg) {
        android.util.Log.w(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        android.util.Log.e(tag, String.valueOf(msg));
    }
}
