/*
 * Pairs a SharedPreferences handle with a start flag, a start time and request and impression
 * counters, all public and changed directly by callers.
 */
package com.tappx.ads;

import android.content.SharedPreferences;

/**
 * The current session's state, and the preferences where a finished session's figures are kept.
 */
public final class SessionStore {
    public final SharedPreferences preferences;
    public boolean started;
    public long startTime;
    public int requestCount;
    public int impressionCount;

    public SessionStore(SharedPreferences preferences) {
        this.preferences = preferences;
    }
}
