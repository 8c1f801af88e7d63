// Stand-in for the ad renderer's full-screen ad (a renderer, not rebuilt). It loads the bid's
// markup, shows it over the activity's content with a close button, reports click and close, and
// for a VAST video reports completion once its duration has passed.
package com.pritatra.marketplace.api.rendering;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.pritatra.marketplace.api.exceptions.AdException;
import com.pritatra.marketplace.configuration.AdUnitConfiguration;
import com.pritatra.marketplace.rendering.bidding.data.bid.BidResponse;
import com.pritatra.marketplace.rendering.bidding.interfaces.InterstitialViewListener;
import com.pritatra.marketplace.rendering.models.AdDetails;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class InterstitialView extends FrameLayout {
    private static final Pattern DURATION = Pattern.compile("<Duration>(\\d+):(\\d+):(\\d+)");

    private final Activity activity;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private InterstitialViewListener listener;
    private final Runnable completion = () -> listener.onAdCompleted(this);
    private long mediaDuration;
    private boolean clicked;

    public InterstitialView(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    public void setInterstitialViewListener(InterstitialViewListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdUnitConfiguration config, BidResponse bidResponse) {
        final String markup = bidResponse != null ? bidResponse.getAdMarkup() : null;
        if (markup == null) {
            handler.post(() -> listener.onAdFailed(this, new AdException("No markup to show")));
            return;
        }
        final Matcher duration = DURATION.matcher(markup);
        mediaDuration = duration.find() ? 1000L * (Integer.parseInt(duration.group(1)) * 3600
                + Integer.parseInt(duration.group(2)) * 60 + Integer.parseInt(duration.group(3))) : 0;
        removeAllViews();
        final TextView content = new TextView(activity);
        content.setText(markup);
        content.setOnClickListener(v -> {
            clicked = true;
            listener.onAdClicked(this);
        });
        addView(content);
        final Button close = new Button(activity);
        close.setText("Close");
        close.setOnClickListener(v -> close());
        addView(close, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        handler.post(() -> listener.onAdLoaded(this, new AdDetails(markup)));
    }

    /** The video's length in milliseconds; 0 for HTML. */
    public long getMediaDuration() {
        return mediaDuration;
    }

    public void showVideoAsInterstitial() {
        show();
        handler.postDelayed(completion, mediaDuration);
    }

    public void showAsInterstitialFromRoot() {
        show();
    }

    private void show() {
        ((ViewGroup) activity.getWindow().getDecorView()).addView(this,
                new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        listener.onAdDisplayed(this);
    }

    /** The close button: a close after a click is also reported as closed through the click. */
    private void close() {
        destroy();
        if (clicked) listener.onAdClickThroughClosed(this);
        listener.onAdClosed(this);
    }

    public void destroy() {
        handler.removeCallbacks(completion);
        if (getParent() instanceof ViewGroup) ((ViewGroup) getParent()).removeView(this);
    }
}
