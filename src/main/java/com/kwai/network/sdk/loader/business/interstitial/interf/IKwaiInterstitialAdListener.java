/*
 * Callbacks for a shown interstitial: show or show failure, click, playback completion and close.
 */
package com.kwai.network.sdk.loader.business.interstitial.interf;

import com.kwai.network.sdk.constant.KwaiError;

/**
 * The events of a shown interstitial ad.
 */
public interface IKwaiInterstitialAdListener {
    void onAdShow();

    void onAdShowFailed(KwaiError error);

    void onAdClick();

    void onAdPlayComplete();

    void onAdClose();
}
