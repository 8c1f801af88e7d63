/*
 * Controls interstitial ads. The constructor builds a WaterfallLoader from five ad sources that
 * each take the module's event tracker and session store, and an InterstitialLoadListener receives
 * the loader's results. loadAd and cancelLoad pass straight to the loader. showAd drops the ad's
 * expiration tracking, notifies the listener and shows currentAd, then clears it so each loaded ad
 * is shown at most once.
 */
package com.tappx.ads;

import android.content.Context;

import com.tappx.sdk.android.TappxAdError;
import com.tappx.sdk.android.TappxInterstitial;
import com.tappx.sdk.android.TappxInterstitialListener;

import java.util.ArrayList;

public final class InterstitialAdLoader extends BaseAdController {
    public TappxInterstitialListener listener;
    public LoadedInterstitial currentAd;
    public boolean isShowing;
    public final TappxInterstitial interstitial;
    public final WaterfallLoader loader;

    public InterstitialAdLoader(TappxInterstitial interstitial, Context context) {
        super(context, 2);
        InterstitialLoadListener delegate = new InterstitialLoadListener(this);
        this.interstitial = interstitial;
        SdkModule module;
        // The module lookup runs under the SdkModuleLock class monitor, so it is serialized with
        // any other code that locks the same class.
        synchronized (SdkModuleLock.class) {
            module = SdkModule.get(context);
        }
        ArrayList sources = new ArrayList<>();
        sources.add(new TrackedAdSource((EventTracker) module.eventTrackerProvider.get(),
                (SessionStore) module.sessionStoreProvider.get()));
        sources.add(new NetworkAdSource((EventTracker) module.eventTrackerProvider.get(),
                (NetworkEngine) module.networkEngineProvider.get(), (SessionStore) module.sessionStoreProvider.get()));
        sources.add(new MediaAdSource((EventTracker) module.eventTrackerProvider.get(), module.mediaFactory,
                (SessionStore) module.sessionStoreProvider.get()));
        sources.add(new ContentAdSource((EventTracker) module.eventTrackerProvider.get(), module.contentFactory,
                (SessionStore) module.sessionStoreProvider.get()));
        sources.add(new SessionAdSource((EventTracker) module.eventTrackerProvider.get(),
                (SessionStore) module.sessionStoreProvider.get()));
        loader = new WaterfallLoader(sources);
        loader.listener = delegate;
    }

    @Override
    public final void cancelLoad() {
        loader.cancel();
    }
    
    @Override
    public final void loadAd(AdLoadRequest request) {
        loader.load(loadContext, request);
    }
    
    @Override
    public final void onLoadFailed(TappxAdError error) {
        if (listener != null) {
            listener.onInterstitialLoadFailed(interstitial, error);
        }
    }
    
    public final void showAd() {
        if (currentAd != null) {
            ExpirationTracker tracker = expirationTracker;
            String value = adKey;
            // Removing this ad's key stops expiration tracking for it; once no keys remain, the
            // pending expiration check is removed from the handler.
            synchronized (tracker.activeKeys) {
                tracker.activeKeys.remove(value);
            }
            if (tracker.activeKeys.isEmpty()) {
                tracker.handler.removeCallbacks(tracker.expirationCheck);
            }
            // The shown callback fires before the ad is shown, and currentAd is cleared
            // afterwards, so a second showAd call does nothing.
            if (currentAd != null && listener != null) {
                listener.onInterstitialShown(interstitial);
            }
            if (currentAd != null) {
                currentAd.show();
                currentAd = null;
            }
        }
    }
}
