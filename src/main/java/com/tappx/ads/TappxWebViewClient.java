/*
 * Decides what happens when the ad WebView navigates, and reports page and resource events to the
 * BrandSafetyUtils and CreativeInfoManager hooks. URLs with the tappx scheme act as signals from
 * the ad page to the view's touchGuard. Any other URL opens in an external activity, but only
 * while the view's touchEnabled flag is set. The other callbacks call super first and then their
 * hook.
 */
package com.tappx.ads;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.safedk.android.analytics.brandsafety.BrandSafetyUtils;
import com.safedk.android.analytics.brandsafety.creatives.CreativeInfoManager;
import com.safedk.android.utils.Logger;

import java.util.logging.Level;

public final class TappxWebViewClient extends WebViewClient {
    public final BannerWebView adView;

    public TappxWebViewClient(BannerWebView adWebView) {
        this.adView = adWebView;
    }

    /**
     * Returning true stops the WebView from loading the URL itself; returning false lets it load
     * the URL in place.
     */
    public boolean handleUrlLoading(WebView webView, String url) {
        TouchGuard touchGuard = this.adView.touchGuard;
        Uri uri = Uri.parse(url);

        if (!"tappx".equalsIgnoreCase(uri.getScheme())) {
            if (this.adView.touchEnabled) {
                // The flag is cleared before the launch, so it stays off even when no activity is
                // found.
                this.adView.touchEnabled = false;

                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                // Needed because the view's context may not be an Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                try {
                    startActivitySafely(this.adView.getContext(), intent);
                    AdWebViewListener listener = this.adView.listener;

                    if (listener != null) {
                        listener.onClick();
                    }
                    // The listener is told of a click only after the activity has started.
                    return true;
                } catch (ActivityNotFoundException e) {
                    TappxLog.logger.log(Level.CONFIG, "No activity found to handle this URL " + url, (Throwable) null);
                    return false;
                }
            }
            // Without the touch flag, a non-tappx link is loaded inside the WebView instead of
            // being opened outside.
            return false;
        }

        String host = uri.getHost();

        // Host names are matched ignoring case, and any other tappx host is swallowed with no
        // action.
        if ("noFillAd".equalsIgnoreCase(host)) {
            touchGuard.onNoFill();
        } else if ("loadFinished".equalsIgnoreCase(host)) {
            touchGuard.onLoadFinished();
        }

        return true;
    }

    /**
     * A null intent is ignored. Otherwise the intent is reported as an ad click, and
     * ActivityNotFoundException reaches the caller, where handleUrlLoading catches it.
     */
    public static void startActivitySafely(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        BrandSafetyUtils.detectAdClick(intent, "com.tappx");
        context.startActivity(intent);
    }

    @Override
    public void onLoadResource(WebView webView, String url) {
        super.onLoadResource(webView, url);
        CreativeInfoManager.onResourceLoaded("com.tappx", webView, url);
    }

    @Override
    public void onPageStarted(WebView webView, String url, Bitmap bitmap) {
        super.onPageStarted(webView, url, bitmap);
        BrandSafetyUtils.onWebViewPageStarted("com.tappx", webView, url);
    }

    @Override
    public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
        super.onReceivedError(webView, errorCode, description, failingUrl);
        BrandSafetyUtils.onWebViewReceivedError("com.tappx", webView, errorCode, description, failingUrl);
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest webResourceRequest) {
        // The response produced by super is passed to CreativeInfoManager, and whatever that
        // returns is what the WebView uses.
        return CreativeInfoManager.onWebViewResponseWithHeaders("com.tappx", webView, webResourceRequest, super.shouldInterceptRequest(webView, webResourceRequest));
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView webView, String url) {
        Logger.d("Tappx|SafeDK: Execution> Lcom/tappx/a/x7;->shouldOverrideUrlLoading(Landroid/webkit/WebView;Ljava/lang/String;)Z");
        // The decision is reported to the brand-safety hook before it goes back to the WebView.
        boolean handled = handleUrlLoading(webView, url);
        BrandSafetyUtils.onShouldOverrideUrlLoading("com.tappx", webView, url, handled);
        return handled;
    }
}
