/*
 * Supplies a banner view backed by one web view that renders the HTML creative. The web view is
 * created on the first getView call and reports through a bridge listener. Destroy tears it down,
 * after which the next getView builds a new one.
 */
package com.tappx.ads;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

public final class BannerAdController implements BannerController {

    public BannerListener listener;

    public final Context context;

    public BannerWebView webView;

    public final BannerBridge bridge;

    public BannerAdController(final Context context) {
        this.bridge = new BannerBridge(this);
        this.context = context;
    }

    @Override
    public final void setListener(final BannerListener listener) {
        this.listener = listener;
    }

    @Override
    public final View getView(final int format, final String creative, final BannerOptions options) {
        // Only the first call uses its arguments; while a web view exists, later calls return it
        // unchanged.
        if (webView == null) {
            try {
                final boolean touchAreaEnabled = options != null && options.touchEnabled;
                webView = new BannerWebView(context, touchAreaEnabled);
                webView.setListener(bridge);
                // Autoplay is allowed for format 1, or for every format when the global setting
                // forces it.
                if (format == 1 || PlaybackSettings.forceAutoPlay) {
                    webView.allowAutoPlay();
                }
                webView.loadDataWithBaseURL(null, creative, "text/html", "utf-8", null);
            } catch (final Exception e) {
                final View emptyView = new LinearLayout(context);
                if (null != listener) {
                    listener.onFailure();
                }
                return emptyView;
            }
        }
        return webView;
    }

    @Override
    public final void pause() {
        if (null == webView) {
            return;
        }
        ViewUtils.pause(webView);
    }

    @Override
    public final void onShow() {
        //nothing to do
    }

    @Override
    public final void onVisibilityChanged(final boolean isVisible) {
        // Nothing to do
    }

    @Override
    public final void destroy() {
        if (webView != null) {
            // Detaching the bridge first stops callbacks from the view being destroyed.
            webView.setListener(null);
            webView.destroy();
            webView = null;
        }
    }

    @Override
    public final void registerCloseButton(final View view) {
        final FriendlyObstructionType purpose = FriendlyObstructionType.CLOSE_BUTTON;
        // With no web view or bridge yet, the close button is not registered.
        if (webView != null && webView.bridge != null) {
            webView.bridge.sessionWrapper.addFriendlyObstruction(view, purpose);
        }
    }
}
