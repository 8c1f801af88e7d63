/*
 * The three ad formats; AdResponse defaults to BANNER.
 */
package com.pritatra.marketplace.factory;

public enum AdType {
    BANNER,
    INTERSTITIAL,
    REWARDED
}
