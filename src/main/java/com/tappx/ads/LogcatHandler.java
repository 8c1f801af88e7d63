package com.tappx.ads;

import android.util.Log;

import java.util.logging.Handler;
import java.util.logging.LogRecord;

/**
 * java.util.logging handler that writes to Logcat at Log.VERBOSE whatever the record's level. It appends the stack trace when one is present.
 */
public final class LogcatHandler extends Handler {

    @Override
    public final void publish(LogRecord record) {
        String message = record.getMessage() + "\n";
        Throwable thrown = record.getThrown();
        if (thrown != null) {
            message = message + Log.getStackTraceString(thrown);
        }

        Log.println(Log.VERBOSE, "tappx_v4.2.1", message);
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
