package com.tappx.ads;

import android.content.Context;
import android.view.MotionEvent;

import com.safedk.android.analytics.brandsafety.DetectTouchUtils;

/**
 * Ad WebView with JavaScript enabled, a transparent background and its own client and touch
 * listener.
 */
public final class AdWebView2 extends AdWebView {

    public final JsBridge bridge;
    public final TouchGuard touchGuard;
    public boolean touchEnabled;
    public AdWebViewListener listener;

    public AdWebView2(final Context context, final boolean allowScrolling) {
        super(context);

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
        // Colour 0 is fully transparent, so the host layout shows through.
        setBackgroundColor(0);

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

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (1 != 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            setMeasuredDimension(0, 0);
        }
    }
}
