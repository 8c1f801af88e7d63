/*
 * Runnable that asks the shared scheduler for one ad when refreshing is active and enabled and its
 * set refresh time falls before now plus 300 ms.
 */
package com.tappx.ads;

import android.os.SystemClock;

/**
 * Checks if the time to request more ads has come.
 */
public final class ExpiryCheckTask implements Runnable {

    public final AdRefreshScheduler target;

    public ExpiryCheckTask(AdRefreshScheduler target) {
        this.target = target;

    }

    @Override
    public final void run() {

        if (this.target.active && this.target.enabled && this.target.nextRefreshTime > 0L && this.target.nextRefreshTime < SystemClock.elapsedRealtime() + 300L) {

            // Cleared before the request so that later runs do nothing until a new refresh time is
            // set.
            this.target.nextRefreshTime = -1L;
            this.target.requestAd();
        }
    }
}
