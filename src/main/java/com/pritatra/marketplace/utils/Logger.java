/*
 * Sends the marketplace's messages to Logcat at debug, warning and error level, all under one tag.
 */
package com.pritatra.marketplace.utils;

import android.util.Log;

/**
 * The marketplace's log, written to Logcat.
 */
public final class Logger {
    /**
     * One shared tag lets a Logcat filter on Marketplace show every message.
     */
    private static final String TAG = "Marketplace";

    private Logger() {
    }

    public static void debug(String pMessage) {
        Log.d(TAG, pMessage);
    }

    public static void warn(String pMessage) {
        Log.w(TAG, pMessage);
    }

    public static void error(String pMessage) {
        Log.e(TAG, pMessage);
    }
}
