package com.kwai.network.sdk.loader.business.reward.data;

/**
 * A loaded reward ad, handed to the load listener.
 */
public class KwaiRewardAd {
}
