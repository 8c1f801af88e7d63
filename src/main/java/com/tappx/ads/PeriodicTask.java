/*
 * Runnable that calls onTick and reposts itself on handler every intervalMs while running is true.
 * Clearing running stops the loop at the next run without removing the run already posted.
 */
package com.tappx.ads;

import android.os.Handler;

public abstract class PeriodicTask implements Runnable {
    /**
     * Volatile, so other threads can change the interval or stop the loop and the handler thread
     * sees it.
     */
    public volatile int intervalMs;
    public volatile boolean running;
    public final Handler handler;
    
    public PeriodicTask(Handler handler) {
        this.handler = handler;
    }
    
    @Override
    public final void run() {
        if (running) {
            onTick();
            handler.postDelayed(this, intervalMs);
        }
    }
    
    public abstract void onTick();
}
