/*
 * Relays ad callbacks to a delegate while updating the owning controller. A load success or
 * failure marks the owner completed and cancels its pending timeout task. Display and click events
 * are first recorded through the owner's event tracker.
 */
package com.tappx.ads;

public final class AdCallbackWrapper implements AdCallback {

    public final AdController owner;

    public final AdCallbackDelegate delegate;

    public AdCallbackWrapper(final AdController owner,
                             final AdCallbackDelegate delegate) {
        this.owner = owner;
        this.delegate = delegate;
    }

    @Override
    public final void onLoaded(final AdController corresponding) {
        // Completion is marked and the timeout task removed before forwarding, so the timeout
        // cannot fire once a result has arrived.
        owner.completed = true;
        final TimeoutHandler timeout = owner.timeoutHandler;
        timeout.handler.removeCallbacks(timeout.task);
        this.delegate.onLoaded(corresponding);
    }

    @Override
    public final void onFailed(final int errorReason) {
        owner.completed = true;
        final TimeoutHandler timeout = owner.timeoutHandler;
        timeout.handler.removeCallbacks(timeout.task);
        this.delegate.onFailed(errorReason);
    }

    @Override
    public final void onDisplayed() {
        ((EventTrackerImpl) owner.eventTracker).track(owner.events.displayEvent);
        final SessionStore store = owner.sessionStore;
        // Impressions are counted only while the session store is recording, and the display event
        // is not passed on to the delegate.
        if (store.recording) {
            store.impressions++;
        }
    }

    @Override
    public final void onClicked() {
        ((EventTrackerImpl) owner.eventTracker).track(owner.events.clickEvent);
        this.delegate.onClicked();
    }

    @Override
    public final void onClosed() {
        this.delegate.onClosed();
    }
}
