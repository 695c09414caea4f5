package com.fenrolix.taxista.Utils;

/**
 * Thin wrapper over android.util.Log. Accepts null tags and messages (callers pass
 * e.getMessage()), which android.util.Log would reject.
 */
public final class Log {

    private static final String TAG = "Taxista";

    private Log() {
    }

    public static void d(String msg) {
        d(TAG, msg);
    }

    public static void d(String tag, String msg) {
        android.util.Log.d(tag(tag), String.valueOf(msg));
    }

    public static void i(String msg) {
        i(TAG, msg);
    }

    public static void i(String tag, String msg) {
        android.util.Log.i(tag(tag), String.valueOf(msg));
    }

    public static void e(String msg) {
        e(TAG, msg);
    }

    public static void e(String tag, String msg) {
        android.util.Log.e(tag(tag), String.valueOf(msg));
    }

    public static void e(String tag, String msg, String extra) {
        android.util.Log.e(tag(tag), msg + " " + extra);
    }

    private static String tag(String tag) {
        return tag != null ? tag : TAG;
    }
}
