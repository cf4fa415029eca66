package com.lannera.point.util;

import android.util.Log;

import com.lannera.point.BuildConfig;

/**
 * Debug logging for the whole app. Writes only in debug builds; a null message is logged as
 * "null" instead of making Log.d throw.
 */
public class Logging {

    public static void debug(String tag, String message) {
        if (BuildConfig.DEBUG) {
            Log.d(tag, String.valueOf(message));
        }
    }
}
