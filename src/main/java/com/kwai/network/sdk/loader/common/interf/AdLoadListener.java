/*
 * Load callbacks typed by the ad they deliver, such as KwaiRewardAd; the track id passed with each
 * callback names the load it belongs to.
 */
package com.kwai.network.sdk.loader.common.interf;

import com.kwai.network.sdk.constant.KwaiError;

/**
 * The outcome of one ad load, identified by its track id.
 */
public interface AdLoadListener<T> {
    void onAdLoadStart(String trackId);

    void onAdLoadSuccess(String trackId, T ad);

    void onAdLoadFailed(String trackId, KwaiError kwaiError);
}
