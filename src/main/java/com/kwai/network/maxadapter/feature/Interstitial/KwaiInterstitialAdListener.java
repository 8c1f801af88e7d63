/*
 * Relays playback events from a Kwai interstitial ad to the MAX interstitial adapter listener,
 * logging each event first through the shared log listener. Click, close, show and show failure
 * each map to one MAX callback, while play completion is only logged. Both collaborators are fixed
 * at construction and used without null checks, so they must be non-null.
 */
package com.kwai.network.maxadapter.feature.Interstitial;

import com.applovin.mediation.adapter.MaxAdapterError;
import com.applovin.mediation.adapter.listeners.MaxInterstitialAdapterListener;
import com.kwai.network.maxadapter.feature.base.interf.ILogListener;
import com.kwai.network.sdk.constant.KwaiError;
import com.kwai.network.sdk.loader.business.interstitial.interf.IKwaiInterstitialAdListener;

/**
 * Kwai Interstitial ad listener
 */
public class KwaiInterstitialAdListener implements IKwaiInterstitialAdListener {

    private final ILogListener mLogListener;

    private final MaxInterstitialAdapterListener mMaxInterstitialAdapterListener;

    public KwaiInterstitialAdListener(
            ILogListener logListener, MaxInterstitialAdapterListener listener) {
        this.mLogListener = logListener;
        this.mMaxInterstitialAdapterListener = listener;
    }


    @Override
    public void onAdClick() {
        mLogListener.logInfo("onAdClick");
        mMaxInterstitialAdapterListener.onInterstitialAdClicked();
    }

    @Override
    public void onAdClose() {
        mLogListener.logInfo("onAdClose");
        // Closing the Kwai ad is reported to MAX as the ad being hidden.
        mMaxInterstitialAdapterListener.onInterstitialAdHidden();
    }

    @Override
    public void onAdPlayComplete() {
        // No MAX callback is invoked for playback completion.
        mLogListener.logInfo("onAdPlayComplete");
    }

    @Override
    public void onAdShow() {
        mLogListener.logInfo("onAdShow");
        mMaxInterstitialAdapterListener.onInterstitialAdDisplayed();
    }

    @Override
    public void onAdShowFailed(KwaiError error) {
        mLogListener.logInfo("onAdShowFailed code = " + error.getCode() + " error message = " + error);
        // The Kwai error code and message are copied into a MaxAdapterError, while the log line
        // above prints the error's string form instead of its message.
        mMaxInterstitialAdapterListener.onInterstitialAdDisplayFailed(new MaxAdapterError(error.getCode(), error.getMsg()));
    }
}
