package com.kwai.network.sdk.loader.business.interstitial.data;

/**
 * A loaded interstitial ad, handed to the load listener.
 */
public class KwaiInterstitialAd {
}
