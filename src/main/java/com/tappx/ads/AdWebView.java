/*
 * Base WebView for ad creatives that turns off file and content access, moves loadUrl calls onto
 * the main thread, and forwards window attach, detach and visibility changes to a measurement
 * session controller and a visibility observer. The constructor builds bridge from the module's
 * measurement config. destroy tears the view down: when a bridge exists it postpones the real
 * WebView destroy by one second, and it unhooks the controller from the view. loadUrlDirectly and
 * superLoadUrl give callers the plain superclass load and skip the thread check.
 */
package com.tappx.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.safedk.android.analytics.brandsafety.DetectTouchUtils;

import java.util.Map;

public abstract class AdWebView extends BaseWebView {
    /**
     * Static flag set by the first instance constructed; later instances skip that branch.
     */
    public static boolean globalInitDone;
    public VisibilityChangedListener visibilityListener;
    public WebViewEventsListener eventsListener;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public boolean visible;
    public final OmidSessionController bridge;
    
    public AdWebView(Context context) {
        // Passes the application context to the superclass, so the view does not hold the caller's
        // Activity.
        super(context.getApplicationContext());
        setStateFlag(false);
        getSettings().setAllowFileAccess(false);
        getSettings().setAllowContentAccess(false);
        getSettings().setAllowFileAccessFromFileURLs(false);
        getSettings().setAllowUniversalAccessFromFileURLs(false);
        setWebChromeClient(new AdWebChromeClient());
        if (!globalInitDone) {
            getContext();
            globalInitDone = true;
        }
        // Starts from the current visibility, so only real changes reach the visibility observer.
        visible = getVisibility() == View.VISIBLE;
        MeasurementConfig om = (MeasurementConfig) SdkModule.get(context).measurementConfigProvider.get();
        bridge = new OmidSessionController(this, new OmidSession(MeasurementSupport.create(om.settings), this));
    }

    // Gives outside tasks the superclass's loadUrl.
    public static void loadUrlDirectly(AdWebView webView, String url, Map additionalHttpHeaders) {
        webView.superLoadUrl(url, additionalHttpHeaders);
    }

    public final void destroyWebView() {
        super.destroy();
    }
    
    @Override
    public final void destroy() {
        WebViewUtils.release(this);
        this.removeAllViews();
        // With a bridge, the real WebView destroy runs 1000 ms later through mainHandler; without
        // one it happens at once.
        if (bridge != null) {
            mainHandler.postDelayed((new Runnable() {
                public void run() {
                    destroyWebView();
                }
            }), 1000L);
        } else {
            super.destroy();
        }
        // Breaks the link both ways: the controller's view loses its events listener, and the
        // controller drops its view reference.
        OmidSessionController controller = bridge;
        if (controller != null) {
            AdWebView webView = controller.webView;
            if (webView != null) {
                webView.setWebviewEventsListener(null);
            }
            controller.webView = null;
        }
    }

    @Override
    public final void loadUrl(final String url, final Map additionalHttpHeaders) {
        // On the main thread the load runs inline; otherwise it is posted to HttpUtil's handler,
        // so the call returns before the load starts.
        if (Looper.getMainLooper() == Looper.myLooper()) {
            super.loadUrl(url, additionalHttpHeaders);
            return;
        }
        HttpUtil.mainHandler.post(new Runnable() {
            public void run() {
                AdWebView.super.loadUrl(url, additionalHttpHeaders);
            }
        });
    }
    
    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (eventsListener != null) {
            OmidSessionController controller = (OmidSessionController) eventsListener;
            // Event 2 on attach is sent only while the controller is active, unlike the detach and
            // visibility events, which are sent unconditionally.
            if (controller.active) {
                controller.dispatchEvent(2);
            }
        }
    }
    
    @Override
    public final void onDetachedFromWindow() {
        if (eventsListener != null) {
            ((OmidSessionController) eventsListener).dispatchEvent(3);
        }
        super.onDetachedFromWindow();
    }
    
    @Override
    public final void onVisibilityChanged(View view, final int visibility) {
        super.onVisibilityChanged(view, visibility);
        boolean currentVisibility = visibility == View.VISIBLE;
        // The observer hears only real transitions, compared with the stored flag; e.g. going from
        // GONE to INVISIBLE keeps visible false and is not reported.
        if (currentVisibility != visible) {
            visible = currentVisibility;
            if (visibilityListener != null) {
                VisibilityObserver observer = ((VisibilityForwarder) visibilityListener).owner.visibilityObserver;
                if (observer != null) {
                    observer.onVisibilityChanged(currentVisibility);
                }
            }
        }
        // Unlike the observer, the events listener gets event 4 on every visibility callback, even
        // when the state did not change.
        if (eventsListener != null) {
            OmidSessionController controller = (OmidSessionController) eventsListener;
            controller.visible = visibility == View.VISIBLE;
            controller.dispatchEvent(4);
        }
    }

    public static void loadUrlDirectly(AdWebView webView, String url) {
        webView.superLoadUrl(url);
    }

    public final void allowAutoPlay() {
        // Lets media in the page start without a user gesture.
        getSettings().setMediaPlaybackRequiresUserGesture(false);
    }
    
    @Override
    public final void loadUrl(final String url) {
        if (Looper.getMainLooper() == Looper.myLooper()) {
            super.loadUrl(url);
            return;
        }
        HttpUtil.mainHandler.post(new Runnable() {
            public void run() {
                AdWebView.super.loadUrl(url);
            }
        });
    }
    
    public final void setStateFlag(boolean consumerApp) {
    }
    
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Reports each touch to the brand-safety touch detector before normal dispatch.
        DetectTouchUtils.viewOnTouch("com.tappx", this, event);
        return super.dispatchTouchEvent(event);
    }

    public void setVisibilityChangedListener(VisibilityChangedListener listener) {
        visibilityListener = listener;
    }

    public void setWebviewEventsListener(WebViewEventsListener listener) {
        eventsListener = listener;
    }
    
    private void superLoadUrl(String url, Map additionalHttpHeaders) {
        super.loadUrl(url, additionalHttpHeaders);
    }

    private void superLoadUrl(String url) {
        super.loadUrl(url);
    }
}
