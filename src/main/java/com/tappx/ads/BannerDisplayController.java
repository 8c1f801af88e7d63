/*
 * Loads banners by picking the first handler factory that supports the request, creating a task
 * from it and starting that task under a clamped timeout. currentTask and currentListener track
 * the load in progress, while displayedTask and displayedListener track the banner on screen.
 * cancel clears the first pair and removeDisplayed clears the second, each cancelling its task's
 * timeout before destroying it. notifyLoadFailed reports a generic error to the banner listener
 * only if the load has not finished.
 */
package com.tappx.ads;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.tappx.sdk.android.TappxAdError;
import com.tappx.sdk.android.TappxBannerListener;

import java.lang.ref.Reference;
import java.util.ArrayList;
import java.util.Iterator;

// Handles the banner display's actions.
public final class BannerDisplayController extends DisplayController {

    public BannerLoadCallback bannerAd;
    public BannerTask currentTask;
    public BannerTask displayedTask;
    public BannerTaskListener currentListener;
    public BannerTaskListener displayedListener;
    public final ArrayList handlers;

    public BannerDisplayController(ArrayList handlers) {
        super();
        this.handlers = handlers;
    }

    @Override
    public final boolean load(Context context, AdRequest request) {
        Iterator iterator = handlers.iterator();

        BannerAdapterFactory next;
        // Returns false only when no handler supports the request; the first match in list order
        // wins.
        do {
            if(!iterator.hasNext()) {
                return false;
            }

            next = (BannerAdapterFactory)iterator.next();
        } while(!next.supports(request));

        BannerTask task = next.create();
        currentTask = task;
        BannerTaskListener listener = new BannerTaskListener(this, task);
        currentListener = listener;

        try {
            // The request, finished flag and callback are set on the task before the timer starts
            // and before load, which is given them from these fields.
            task.request = request;
            task.finished = false;
            task.callback = new TaskCallback(task, listener);
            long duration = task.getTimeout(request);
            // The task's timeout is clamped to 3 to 30 seconds: 1000 ms becomes 3000, 45000
            // becomes 30000, and 10000 stays.
            if(duration < 3000L) {
                duration = 3000L;
            } else if(duration > 30000L) {
                duration = 30000L;
            }

            TimeoutTimer timer = task.timer;
            // Any pending timeout is removed before the new one is posted, so only one timeout is
            // queued for the task.
            timer.handler.removeCallbacks(timer.timeoutRunnable);
            timer.handler.postDelayed(timer.timeoutRunnable, duration);
            task.load(context, task.callback, task.request);
        } catch (ClassCastException e) {
            listener.onFailure(4);
        }

        return true;
    }

    @Override
    public final void notifyLoadFailed() {
        BannerLoadCallback ad = bannerAd;
        // Reports only while the controller's load has not finished, then resets the controller.
        if(ad != null && !ad.controller.loadFinished) {
            TappxAdError error = BaseAdController.createError(1);
            BannerAdController controller = ad.controller;
            TappxBannerListener listener = controller.listener;
            if(listener != null) {
                listener.onBannerLoadFailed(controller.banner, error);
            }

            ad.controller.reset();
        }

    }

    public final void removeDisplayed() {
        if (displayedTask != null) {
            // The view comes from a reference and may already be gone; it is detached from its
            // parent only if it is still present.
            Reference ref = displayedListener.viewRef;
            View view = ref != null ? (View) ref.get() : null;
            if (view != null) {
                ViewParent parent = view.getParent();
                if (parent instanceof ViewGroup) {
                    ((ViewGroup) parent).removeView(view);
                }
            }

            BannerTask task = displayedTask;
            TimeoutTimer timer = task.timer;
            // The timeout is cancelled before destroy, so it cannot fire for the destroyed task.
            timer.handler.removeCallbacks(timer.timeoutRunnable);
            task.destroy();
            displayedTask = null;
            displayedListener = null;
        }
    }

    @Override
    public final void cancel() {
        BannerTask task = currentTask;
        if (task != null) {
            TimeoutTimer timer = task.timer;
            timer.handler.removeCallbacks(timer.timeoutRunnable);
            task.destroy();
            currentTask = null;
            currentListener = null;
        }
    }
}
