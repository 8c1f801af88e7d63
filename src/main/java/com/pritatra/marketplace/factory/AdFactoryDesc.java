/*
 * Settings for building ads: analytics, cache and fetch limits, partner identity, one imp string
 * per format and creative kind, video duration bounds and expirations for each format. Numeric
 * fields start at -1 and strings at null until they are set.
 */
package com.pritatra.marketplace.factory;

import com.pritatra.marketplace.analytics.Analytics;

public class AdFactoryDesc {
    public Analytics analytics = null;
    public int cacheLimit = -1;
    public int fetchTimeout = -1;
    public String partnerName = null;
    public String partnerVersion = null;

    public String impBannerHTML = null;
    public String impInterstitialHTML = null;
    public String impInterstitialVideo = null;
    public String impRewardedHTML = null;
    public String impRewardedVideo = null;

    public int rewardedVideoDurationMin = -1;
    public int rewardedVideoDurationMax = -1;
    public int interstitialVideoDurationMin = -1;
    public int interstitialVideoDurationMax = -1;

    public int expirationBanner = -1;
    public int expirationInterstitial = -1;
    public int expirationRewarded = -1;
}
