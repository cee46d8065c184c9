// Stand-in for the offerwall SDK's logger (com.brabelor.lib.LogUtil): debug and info lines only when debug is on.
package com.brabelor.lib;

import android.util.Log;

public class LogUtil {
    private static final String TAG = "brabelor";
    private static boolean sDebug;

    public static boolean isDebug() {
        return sDebug;
    }

    public static void setDebug(boolean debug) {
        sDebug = debug;
    }

    public static void d(String msg) {
        if (sDebug) Log.d(TAG, msg);
    }

    public static void i(String msg) {
        if (sDebug) Log.i(TAG, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }
}
