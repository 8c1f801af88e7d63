/*
 * One callback for each step of an ad's life: load, error, impression, failure, click, close and
 * reward.
 */
package com.tappx.ads;

/**
 * The events of one ad's lifecycle.
 */
public interface AdCallback {
    void onLoaded();

    void onError();

    void onImpression();

    void onFailed();

    void onClicked();

    void onClosed();

    void onRewarded();
}
