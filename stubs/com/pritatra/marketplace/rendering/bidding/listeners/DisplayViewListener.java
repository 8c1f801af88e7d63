// Stand-in for the ad renderer's banner callbacks (a renderer, not rebuilt).
package com.pritatra.marketplace.rendering.bidding.listeners;

import com.pritatra.marketplace.api.exceptions.AdException;

public interface DisplayViewListener {
    void onAdLoaded();

    void onAdDisplayed();

    void onAdFailed(AdException error);

    void onAdClicked();

    void onAdClosed();
}
