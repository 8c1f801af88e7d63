package com.tappx.ads;

import android.util.Log;

import java.util.logging.Handler;
import java.util.logging.LogRecord;

/**
 * java.util.logging handler that writes to Logcat at priority 2 (Log.VERBOSE) whatever the
 * record's level. It appends the stack trace when one is present.
 */
public final class LogcatHandler extends Handler {

    @Override
    public final void publish(LogRecord record) {
        String crash = record.getMessage() + "\n";
        Throwable crash1 = record.getThrown();
        if(crash1 != null) {
            crash = (new StringBuilder(crash)).append(Log.getStackTraceString(crash1)).toString();
        }

        Log.println(2, "tappx_v4.2.1", crash);
    }

    /**
     * Nothing is buffered, so flush and close have nothing to do.
     */
    @Override
    public final void flush() {
    }

    @Override
    public final void close() {
    }
}
