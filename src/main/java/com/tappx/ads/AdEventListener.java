/*
 * The ad events the app sees; a successful load hands back the controller, while a failure gives
 * only an int error code.
 */
package com.tappx.ads;

/**
 * The app's listener for an ad's events.
 */
public interface AdEventListener {
    void onAdLoaded(AdController controller);

    void onAdFailed(int errorCode);

    void onAdImpression();

    void onAdClicked();

    void onAdClosed();
}
