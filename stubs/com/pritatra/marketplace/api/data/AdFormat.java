// Stand-in for the bidding client's ad formats (an ad service, not served).
package com.pritatra.marketplace.api.data;

public enum AdFormat {
    BANNER,
    INTERSTITIAL,
    VAST
}
