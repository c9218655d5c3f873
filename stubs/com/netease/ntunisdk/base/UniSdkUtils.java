/*
 * Stand-in for the game SDK host (not served by any registry; see README): the host's logging,
 * written to the Android log.
 */
package com.netease.ntunisdk.base;

import android.util.Log;

public final class UniSdkUtils {

    private UniSdkUtils() {
    }

    public static void v(String tag, String msg) {
        Log.v(tag, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
