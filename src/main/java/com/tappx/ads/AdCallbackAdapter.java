package com.tappx.ads;

/**
 * Forwards ad callbacks to the listener of the owning controller.
 */
public final class AdCallbackAdapter implements AdCallback {
    public final AdController owner;

    /**
     * Creates a {@link AdCallbackAdapter}.
     */
    public AdCallbackAdapter(AdController ad) {
        this.owner = ad;
    }

    /**
     * Called on each Ad load completion
     */
    @Override
    public final void onLoaded() {
        AdController controller = this.owner;
        AdEventListener listener = controller.listener;
        if (listener != null) {
            listener.onAdLoaded(controller);
        }
    }

    /**
     * Called on each Ad fail
     */
    @Override
    public final void onError() {
        AdEventListener listener = this.owner.listener;
        if (listener != null) {
            // Errors and failures both report code 4.
            listener.onAdFailed(4);
        }
    }

    /**
     * Called on the impression
     */
    @Override
    public final void onImpression() {
        AdEventListener listener = this.owner.listener;
        if (listener != null) {
            listener.onAdImpression();
        }
    }

    /**
     * Called on each Ad fail
     */
    @Override
    public final void onFailed() {
        AdEventListener listener = this.owner.listener;
        if (listener != null) {
            listener.onAdFailed(4);
        }
    }

    /**
     * Called when the ad is clicked
     */
    @Override
    public final void onClicked() {
        AdEventListener listener = this.owner.listener;
        if (listener != null) {
            listener.onAdClicked();
        }
    }

    /**
     * Called when an ad is closed
     */
    @Override
    public final void onClosed() {
        AdEventListener listener = this.owner.listener;
        if (listener != null) {
            listener.onAdClosed();
        }
    }

    /**
     * Rewards are not forwarded to the listener.
     */
    @Override
    public final void onRewarded() {
    }
}
