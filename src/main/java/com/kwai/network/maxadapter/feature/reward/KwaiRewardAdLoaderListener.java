/*
 * Passes the outcome of a Kwai rewarded-ad load on to MAX. The base class logs the outcome and
 * stores the loaded ad or the error, then the MAX rewarded listener is told of success or failure.
 * Unlike KwaiRewardAdListener, this class uses the MAX listener without a null check, so it must
 * be non-null.
 */
package com.kwai.network.maxadapter.feature.reward;

import com.applovin.mediation.adapter.MaxAdapterError;
import com.applovin.mediation.adapter.listeners.MaxRewardedAdapterListener;
import com.kwai.network.maxadapter.feature.base.abs.AbsAdLoadListener;
import com.kwai.network.maxadapter.feature.base.interf.ILogListener;
import com.kwai.network.sdk.constant.KwaiError;
import com.kwai.network.sdk.loader.business.reward.data.KwaiRewardAd;

/**
 * Kwai Reward ad loader listener
 */
public class KwaiRewardAdLoaderListener extends AbsAdLoadListener<KwaiRewardAd> {

    private final MaxRewardedAdapterListener mMaxRewardedAdapterListener;

    public KwaiRewardAdLoaderListener(
            ILogListener logListener,
            MaxRewardedAdapterListener listener) {
        super(logListener);
        this.mMaxRewardedAdapterListener = listener;
    }

    @Override
    protected String adType() {
        return "KwaiRewardAd";
    }

    @Override
    public void onAdLoadFailed(String trackId, KwaiError error) {
        super.onAdLoadFailed(trackId, error);
        mMaxRewardedAdapterListener.onRewardedAdLoadFailed(
                new MaxAdapterError(error.getCode(), error.getMsg()));
    }

    @Override
    public void onAdLoadSuccess(String trackId, KwaiRewardAd ad) {
        // The base call stores the ad in adResult before onRewardedAdLoaded fires.
        super.onAdLoadSuccess(trackId, ad);
        mMaxRewardedAdapterListener.onRewardedAdLoaded();
    }
}
