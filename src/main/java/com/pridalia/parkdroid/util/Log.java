package com.pridalia.parkdroid.util;

/**
 * The app's log: every line goes to android.util.Log under one tag.
 */
public final class Log {

    private static final String TAG = "ParkDroid";

    private Log() {
    }

    public static void d(String msg) {
        android.util.Log.d(TAG, msg);
    }

    public static void i(String msg) {
        android.util.Log.i(TAG, msg);
    }

    public static void e(String msg) {
        android.util.Log.e(TAG, msg);
    }
}
