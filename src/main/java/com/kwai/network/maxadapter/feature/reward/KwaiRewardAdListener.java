/*
 * Relays playback events of a Kwai rewarded ad to the MAX rewarded adapter listener, logging each
 * event first. Click, close, show and show failure map one-to-one to MAX callbacks, and play
 * completion is only logged. When a reward is earned, the IRewardListener is asked for the reward
 * at that moment. Each MAX call is skipped when the MAX listener is null, so events are still
 * logged without one.
 */
package com.kwai.network.maxadapter.feature.reward;

import com.applovin.mediation.MaxReward;
import com.applovin.mediation.adapter.MaxAdapterError;
import com.applovin.mediation.adapter.listeners.MaxRewardedAdapterListener;
import com.kwai.network.maxadapter.feature.base.interf.ILogListener;
import com.kwai.network.sdk.constant.KwaiError;
import com.kwai.network.sdk.loader.business.reward.interf.IKwaiRewardAdListener;

/**
 * Kwai Reward ad listener
 */
public class KwaiRewardAdListener implements IKwaiRewardAdListener {

    private final ILogListener mLogListener;

    /**
     * Supplies the reward to report, and it is queried on each onRewardEarned call rather than
     * captured at construction.
     */
    public interface IRewardListener {
        MaxReward getMaxReward();
    }

    private final IRewardListener mRewardListener;

    private final MaxRewardedAdapterListener mMaxRewardedAdapterListener;

    public KwaiRewardAdListener(ILogListener logListener,
                                IRewardListener rewardListener,
                                MaxRewardedAdapterListener listener) {
        this.mLogListener = logListener;
        this.mRewardListener = rewardListener;
        this.mMaxRewardedAdapterListener = listener;
    }

    @Override
    public void onAdClick() {
        mLogListener.logInfo("onAdClick");
        if (mMaxRewardedAdapterListener != null) {
            mMaxRewardedAdapterListener.onRewardedAdClicked();
        }
    }

    @Override
    public void onAdClose() {
        mLogListener.logInfo("onAdClose");
        if (mMaxRewardedAdapterListener != null) {
            mMaxRewardedAdapterListener.onRewardedAdHidden();
        }
    }

    @Override
    public void onAdPlayComplete() {
        mLogListener.logInfo("onAdPlayComplete");
    }

    @Override
    public void onAdShow() {
        mLogListener.logInfo("onAdShow");
        if (mMaxRewardedAdapterListener != null) {
            mMaxRewardedAdapterListener.onRewardedAdDisplayed();
        }
    }

    @Override
    public void onAdShowFailed(KwaiError kwaiError) {
        // The error must be non-null even when no MAX listener is set, because its code is read
        // for logging before the null check.
        mLogListener.logInfo("onAdShowFailed code = " + kwaiError.getCode() + " error message = " + kwaiError);
        if (mMaxRewardedAdapterListener != null) {
            mMaxRewardedAdapterListener.onRewardedAdDisplayFailed(
                    new MaxAdapterError(kwaiError.getCode(), kwaiError.getMsg()));
        }
    }

    @Override
    public void onRewardEarned() {
        mLogListener.logInfo("onRewardEarned");
        // Without a reward provider, MAX still receives onUserRewarded, with a null reward.
        final MaxReward reward = mRewardListener == null ? null : mRewardListener.getMaxReward();
        if (mMaxRewardedAdapterListener != null) {
            mMaxRewardedAdapterListener.onUserRewarded(reward);
        }
    }
}
