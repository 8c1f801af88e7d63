// Stand-in for the ad renderer's full-screen ad callbacks (a renderer, not rebuilt).
package com.pritatra.marketplace.rendering.bidding.interfaces;

import com.pritatra.marketplace.api.exceptions.AdException;
import com.pritatra.marketplace.api.rendering.InterstitialView;
import com.pritatra.marketplace.rendering.models.AdDetails;

public interface InterstitialViewListener {
    void onAdLoaded(InterstitialView view, AdDetails details);

    void onAdDisplayed(InterstitialView view);

    void onAdFailed(InterstitialView view, AdException error);

    void onAdClicked(InterstitialView view);

    void onAdClosed(InterstitialView view);

    void onAdClickThroughClosed(InterstitialView view);

    void onAdCompleted(InterstitialView view);
}
