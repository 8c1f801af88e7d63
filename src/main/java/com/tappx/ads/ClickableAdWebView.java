package com.tappx.ads;

import android.content.Context;
import android.view.MotionEvent;

import com.safedk.android.analytics.brandsafety.DetectTouchUtils;

/**
 * Concrete AdWebView; its touch override mirrors the parent's and ends in super.
 */
public final class ClickableAdWebView extends AdWebView {
    
    public ClickableAdWebView(Context context) {
        super(context);
    }
    
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        DetectTouchUtils.viewOnTouch("com.tappx", this, event);
        return super.dispatchTouchEvent(event);
    }
}
