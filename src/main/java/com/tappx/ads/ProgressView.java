/*
 * Draws a progress indicator through a helper's drawable, and passes each touch event to a
 * touch-detection utility before normal dispatch.
 */
package com.tappx.ads;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;

import com.safedk.android.analytics.brandsafety.DetectTouchUtils;

public final class ProgressView extends View {

    public final ProgressHelper helper;

    public ProgressView(final Activity activity, final int type) {
        super(activity);
        this.helper = new ProgressHelper(activity, this, type);
    }

    public void setProgress(final float progress) {
        helper.drawable.progress = progress;
        // Invalidating the drawable makes it redraw with the new progress value.
        helper.drawable.invalidateSelf();
    }

    @Override
    public boolean dispatchTouchEvent(final MotionEvent ev) {
        DetectTouchUtils.viewOnTouch("com.tappx", this, ev);
        return super.dispatchTouchEvent(ev);
    }
}
