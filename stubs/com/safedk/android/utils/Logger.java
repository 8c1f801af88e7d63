// Stand-in for the ad-monitoring service's logger (not served): writes to Logcat.
package com.safedk.android.utils;

import android.util.Log;

public final class Logger {
    private Logger() {
    }

    public static void d(String message) {
        Log.d("AdMonitor", message);
    }
}
