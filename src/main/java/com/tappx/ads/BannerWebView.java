/*
 * Sets up a WebView for banner ads: JavaScript is on, the background is transparent, and unless
 * scrolling is allowed there are no scrollbars or zoom. The constructor wires a JsBridge to a
 * BridgeCallback on this view, then installs its own WebViewClient and WebTouchListener, both
 * built around this view. Every touch passes through DetectTouchUtils before normal dispatch. The
 * listener stays null until setListener is called or the field is assigned directly.
 */
package com.tappx.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.MotionEvent;

import com.safedk.android.analytics.brandsafety.DetectTouchUtils;

/**
 * Ad WebView with JavaScript enabled, a transparent background and its own client and touch
 * listener.
 */
public final class BannerWebView extends AdWebView {

    /**
     * Created once in the constructor, with its callback set before the client and touch listener
     * are installed.
     */
    public final JsBridge bridge;
    public final TouchGuard touchGuard;
    /**
     * Not set by the constructor, so it starts false.
     */
    public boolean touchEnabled;
    public AdWebViewListener listener;

    public BannerWebView(final Context context, final boolean allowScrolling) {
        super(context);

        // Created before the bridge exists and attached to it below.
        BridgeCallback bridgeCallback = new BridgeCallback(this);
        touchGuard = new TouchGuard(this);

        // When scrolling is not allowed, scrollbars and zoom are turned off.
        if (!allowScrolling) {
            setHorizontalScrollBarEnabled(false);
            setHorizontalScrollbarOverlay(false);
            setVerticalScrollBarEnabled(false);
            setVerticalScrollbarOverlay(false);
            getSettings().setSupportZoom(false);
        }
        getSettings().setJavaScriptEnabled(true);
        setStateFlag(true);
        // A transparent background lets the host layout show through.
        setBackgroundColor(Color.TRANSPARENT);

        bridge = new JsBridge();
        bridge.callback = bridgeCallback;

        setWebViewClient(new TappxWebViewClient(this));
        setOnTouchListener(new WebTouchListener(this));
    }

    public void setListener(AdWebViewListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Every touch is reported to DetectTouchUtils before normal dispatch.
        DetectTouchUtils.viewOnTouch("com.tappx", this, ev);
        return super.dispatchTouchEvent(ev);
    }
}
