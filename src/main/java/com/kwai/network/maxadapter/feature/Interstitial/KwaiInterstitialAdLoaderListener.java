/*
 * Passes the outcome of a Kwai interstitial load on to MAX. The base class first logs the outcome
 * and stores the loaded ad or the error, then this subclass reports success or failure to the MAX
 * interstitial listener. The adType label prefixes every log line the base class writes.
 */
package com.kwai.network.maxadapter.feature.Interstitial;

import com.applovin.mediation.adapter.MaxAdapterError;
import com.applovin.mediation.adapter.listeners.MaxInterstitialAdapterListener;
import com.kwai.network.maxadapter.feature.base.abs.AbsAdLoadListener;
import com.kwai.network.maxadapter.feature.base.interf.ILogListener;
import com.kwai.network.sdk.constant.KwaiError;
import com.kwai.network.sdk.loader.business.interstitial.data.KwaiInterstitialAd;

/**
 * Kwai Interstitial ad loader listener
 */
public class KwaiInterstitialAdLoaderListener extends AbsAdLoadListener<KwaiInterstitialAd> {

    private final MaxInterstitialAdapterListener mMaxInterstitialAdapterListener;

    public KwaiInterstitialAdLoaderListener(
            ILogListener logListener,
            MaxInterstitialAdapterListener listener) {
        super(logListener);
        this.mMaxInterstitialAdapterListener = listener;
    }

    @Override
    protected String adType() {
        return "KwaiInterstitialAd";
    }

    @Override
    public void onAdLoadFailed(String trackId, KwaiError error) {
        // The base call runs first, so mKwaiError is already set when MAX learns of the failure.
        super.onAdLoadFailed(trackId, error);
        mMaxInterstitialAdapterListener.onInterstitialAdLoadFailed(
                new MaxAdapterError(error.getCode(), error.getMsg()));
    }

    @Override
    public void onAdLoadSuccess(String trackId, KwaiInterstitialAd ad) {
        // Calling the base first means adResult already holds the ad when onInterstitialAdLoaded
        // runs.
        super.onAdLoadSuccess(trackId, ad);
        mMaxInterstitialAdapterListener.onInterstitialAdLoaded();
    }
}
