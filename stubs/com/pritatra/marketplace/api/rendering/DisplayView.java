// Stand-in for the ad renderer's banner view (a renderer, not rebuilt). It shows the bid's markup
// as text: loaded once it has markup (failed without; with no bid at all the error is null),
// displayed when attached to a window, clicked when clicked.
package com.pritatra.marketplace.api.rendering;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pritatra.marketplace.api.exceptions.AdException;
import com.pritatra.marketplace.configuration.AdUnitConfiguration;
import com.pritatra.marketplace.rendering.bidding.data.bid.BidResponse;
import com.pritatra.marketplace.rendering.bidding.listeners.DisplayViewListener;

public class DisplayView extends TextView {
    private final DisplayViewListener listener;

    public DisplayView(Activity activity, DisplayViewListener listener, AdUnitConfiguration config,
            BidResponse bidResponse) {
        super(activity);
        this.listener = listener;
        final String markup = bidResponse != null ? bidResponse.getAdMarkup() : null;
        setText(markup);
        setOnClickListener(v -> listener.onAdClicked());
        // The load finishes after the constructor returns, as a real render would.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (markup != null) listener.onAdLoaded();
            else listener.onAdFailed(bidResponse != null ? new AdException("No markup to show") : null);
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        listener.onAdDisplayed();
    }

    public void destroy() {
        if (getParent() instanceof ViewGroup) ((ViewGroup) getParent()).removeView(this);
    }
}
