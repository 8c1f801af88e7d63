package com.tappx.ads;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.UUID;

/**
 * Listens the lifecycle of activities and collects info about the user session
 */
public final class SessionTracker implements Application.ActivityLifecycleCallbacks {

    public final SessionStore sessionStore;
    /**
     * This is the number of activities that have been started but not yet stopped. A session
     * begins when it goes from 0 to 1 and ends when it returns to 0.
     */
    public int activityCount;
    public boolean configChanging;

    public SessionTracker(SessionStore sessionStore) {

        this.sessionStore = sessionStore;
        this.activityCount = 0;
        this.configChanging = false;
    }

    @Override
    public final void onActivityStarted(Activity activity) {

        // Start a session if it's not started and this is not due to a config change
        if (this.activityCount == 0 && !this.configChanging) {

            SessionStore store = this.sessionStore;
            if (!store.started) {
                store.started = true;
                store.startTime = System.currentTimeMillis();
                UUID.randomUUID().toString();
                store.requestCount = 0;
                store.impressionCount = 0;
            }
        }

        ++this.activityCount;
    }

    @Override
    public final void onActivityStopped(Activity activity) {

        --this.activityCount;

        // Check if it'll be a config change that should not finish the session
        this.configChanging = activity.isChangingConfigurations();

        // End session if it's started and we're not changing configurations
        if (this.activityCount == 0 && !this.configChanging) {

            SessionStore store = this.sessionStore;
            if (store.started) {
                // Session length in seconds, measured before the session is marked as ended
                long length = store.started ? (System.currentTimeMillis() - store.startTime) / 1000L : 0L;
                store.started = false;
                // The last session's counts are saved before being zeroed and stay in preferences
                // until the next session ends.
                store.preferences.edit().putInt("session_last_req", store.requestCount).apply();
                store.preferences.edit().putInt("session_last_impr", store.impressionCount).apply();
                store.preferences.edit().putLong("session_last_len", length).apply();
                store.requestCount = 0;
                store.impressionCount = 0;
                store.startTime = 0L;
            }
        }
    }

    @Override
    public final void onActivityCreated(Activity activity, Bundle bundle) { }

    @Override
    public final void onActivityResumed(Activity activity) { }

    @Override
    public final void onActivityPaused(Activity activity) { }

    @Override
    public final void onActivitySaveInstanceState(Activity activity, Bundle bundle) { }

    @Override
    public final void onActivityDestroyed(Activity activity) { }
}
