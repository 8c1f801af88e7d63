/*
 * Loads and shows an interstitial through an adapter chosen at load time. An external adapter is
 * used when its dependency can be linked, and a fallback adapter otherwise. Results are reported
 * through an AdLoadCallback bound to this controller.
 */
package com.tappx.ads;

import android.app.Activity;
import android.content.Context;

public final class InterstitialController extends AdController {

    public InterstitialAdapter adView;

    public final AdFactory adFactory;

    public InterstitialAdData adData;

    public AdCallback listener;

    public InterstitialController(final EventTracker eventTracker,
                                  final AdFactory factory,
                                  final SessionStore sessionStore) {
        super(eventTracker, sessionStore);
        this.adFactory = factory;
    }

    @Override
    public final long getTimeout(final AdData adData) {
        final long timeoutMs = ((InterstitialAdData) adData).timeoutMs;
        // A positive timeout from the ad data wins; zero or a negative value, such as 0 or -1,
        // falls back to 15000 ms.
        if (timeoutMs > 0) {
            return timeoutMs;
        }
        return 15000L;
    }

    @Override
    public final void destroy() {
        // Until a load has created an adapter, both destroy and show do nothing.
        if (adView != null) {
            adView.destroy();
        }
    }

    @Override
    public final void show() {
        if (adView != null) {
            adView.show();
        }
    }

    @Override
    public final void load(final Context context,
                           final AdCallbackWrapper adCallback,
                           final AdData ad) {

        final InterstitialAdData adData = (InterstitialAdData) ad;
        this.listener = adCallback;
        final String externalId = adData.adId;
        this.adData = adData;
        // A non-Activity context fails the load with reason 1 and creates no adapter, because
        // adapters load against an Activity.
        if (!(context instanceof Activity)) {
            adCallback.onFailed(1);
        } else {
            final AdFactory factory = this.adFactory;
            // The external adapter is used only when its dependency can be linked
            boolean available;
            try {
                available = ExternalInterstitialAdapter.isAvailable();
            } catch (final LinkageError | RuntimeException e) {
                available = false;
            }
            if (available) {
                adView = new ExternalInterstitialAdapter(factory.config);
            } else {
                adView = new FallbackInterstitialAdapter();
            }
            adView.load((Activity) context, externalId, adData.extras, new AdLoadCallback(this));
        }
    }
}
