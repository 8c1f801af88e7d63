/*
 * The same show callbacks as the interstitial listener, plus onRewardEarned for the reward.
 */
package com.kwai.network.sdk.loader.business.reward.interf;

import com.kwai.network.sdk.constant.KwaiError;

/**
 * The events of a shown reward ad.
 */
public interface IKwaiRewardAdListener {
    void onAdShow();

    void onAdShowFailed(KwaiError error);

    void onAdClick();

    void onAdPlayComplete();

    void onAdClose();

    void onRewardEarned();
}
