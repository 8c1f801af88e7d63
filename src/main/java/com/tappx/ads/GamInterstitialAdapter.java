/*
 * Adapts Google Ad Manager interstitials to the InterstitialAdapter interface. load builds a
 * request that carries the options as custom targeting and starts an asynchronous load with a
 * LoadCallback, and show displays the ad in the remembered activity. Load failures are reported as
 * error code 1 through the callback's host listener, and destroy drops the ad and the callback.
 */
package com.tappx.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.admanager.AdManagerInterstitialAd;
import com.google.android.gms.ads.admanager.AdManagerInterstitialAdLoadCallback;

import java.lang.ref.WeakReference;

public final class GamInterstitialAdapter implements InterstitialAdapter {
    /**
     * Weak so a pending ad does not keep the activity alive; show does nothing once the reference
     * has been cleared.
     */
    public WeakReference activityRef = new WeakReference(null);
    public AdLoadCallback callback;
    public AdManagerInterstitialAd gamAd;

    public GamInterstitialAdapter(AdapterFactory factory) {
    }

    /**
     * Uses reflection to look up the SDK load method; catching Throwable also covers missing
     * classes when the library is absent, which gives false.
     */
    public static boolean isAvailable() {
        try {
            if (AdManagerInterstitialAd.class.getMethod("load", Context.class, String.class, AdManagerAdRequest.class, AdManagerInterstitialAdLoadCallback.class) != null) {
                return true;
            }
        } catch (Throwable th) {
            return false;
        }
        return false;
    }

    /**
     * Does nothing once destroy has cleared the callback or when the host has no error listener.
     */
    public final void onLoadFailed() {
        AdLoadCallback currentCallback = this.callback;
        if (currentCallback != null) {
            LoadErrorListener errorListener = currentCallback.host.loadErrorListener;
            if (errorListener != null) {
                errorListener.onLoadError(1);
            }
        }
    }

    @Override
    public final void destroy() {
        this.gamAd = null;
        this.callback = null;
    }

    @Override
    public final void load(Activity activity, String adUnitId, Bundle options, AdLoadCallback callback) {
        // Both are stored before loadAd runs, because its failure path reads this.callback.
        this.activityRef = new WeakReference(activity);
        this.callback = callback;
        try {
            loadAd(activity, adUnitId, options);
        } catch (Throwable t) {
            LoadErrorListener errorListener = callback.host.loadErrorListener;
            if (errorListener != null) {
                errorListener.onLoadError(1);
            }
        }
    }

    @Override
    public final void show() {
        try {
            Activity activity = (Activity) this.activityRef.get();
            if (activity != null && gamAd != null) {
                // The full-screen callback is attached before show so display events reach this
                // adapter; errors thrown during show are swallowed.
                this.gamAd.setFullScreenContentCallback(new FullScreenCallback(this));
                this.gamAd.show(activity);
            }
        } catch (Throwable th) {
        }
    }

    public final void loadAd(Activity activity, String adUnitId, Bundle options) {
        AdManagerAdRequest.Builder builder = new AdManagerAdRequest.Builder();
        if (options != null) {
            for (String key : options.keySet()) {
                Object value = options.get(key);
                try {
                    // Each option value is sent as its String.valueOf text; if any key fails, the
                    // error is reported on the UI thread and the load is abandoned.
                    builder.addCustomTargeting(key, String.valueOf(value));
                } catch (Throwable t) {
                    activity.runOnUiThread(this::onLoadFailed);
                    return;
                }
            }
        }
        AdManagerAdRequest request = builder.build();
        AdManagerInterstitialAd.load(activity, adUnitId, request, new LoadCallback(this));
    }
}
