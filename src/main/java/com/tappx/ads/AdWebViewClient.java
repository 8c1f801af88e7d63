/*
 * WebViewClient for ad content that takes over every link click. It reports the click tracking
 * URLs, decides from the ad's click configuration which URL, if any, to open outside the WebView,
 * and always tells the WebView not to navigate. The other callbacks pass page, resource, error and
 * request events on to brand-safety reporting after the default handling.
 */
package com.tappx.ads;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.safedk.android.analytics.brandsafety.BrandSafetyUtils;
import com.safedk.android.analytics.brandsafety.creatives.CreativeInfoManager;
import com.safedk.android.utils.Logger;

public final class AdWebViewClient extends WebViewClient {
    
    public final AdContainer listener;
    
    public final MediaTracking adData;
    
    public final Context context;
    
    public AdWebViewClient(AdContainer ad, MediaTracking adData, Context context) {
        super();
        this.listener = ad;
        this.adData = adData;
        this.context = context;
    }
    
    public boolean handleUrlLoading(WebView webView, String url) {
        // Click tracking is sent before the URL is chosen, so it goes out even when nothing is
        // opened.
        ErrorTracker.track(this.adData.clickTrackingUrls, 0, this.listener.trackingInfo, null, this.context);
        ClickConfig clickConfig = this.adData.clickConfig;
        String landingUrl = this.adData.landingUrl;
        // Type index 0 depends on mode: 2 swaps in the ad's landing URL, 3 keeps the clicked URL
        // and any other mode opens nothing. Type indexes 1 and 2 keep the clicked URL, and any
        // other type drops it.
        int clickType = EventType.indexOf(clickConfig.type);
        if (clickType != 0) {
            if (clickType != 1 && clickType != 2) {
                url = null;
            }
        } else {
            int mode = clickConfig.mode;
            if (2 == mode) {
                url = landingUrl;
            } else if (3 != mode) {
                url = null;
            }
        }
        // A null or empty result opens nothing but still counts as handled.
        if (!TextUtils.isEmpty(url)) {
            HttpUtil.execute(new OpenUrlTask(this.context), new String[]{url});
        }
        // Returns true even when no URL is opened, so the WebView itself never follows the link.
        return true;
    }
    
    @Override
    public void onLoadResource(WebView view, String url) {
        super.onLoadResource(view, url);
        CreativeInfoManager.onResourceLoaded("com.tappx", view, url);
    }
    
    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        BrandSafetyUtils.onWebViewPageStarted("com.tappx", view, url);
    }
    
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        BrandSafetyUtils.onWebViewReceivedError("com.tappx", view, errorCode, description, failingUrl);
    }
    
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        // The default response is computed first and handed to the manager, and whatever the
        // manager returns is what the WebView gets.
        return CreativeInfoManager.onWebViewResponseWithHeaders("com.tappx", view, request, super.shouldInterceptRequest(view, request));
    }
    
    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, String url) {
        Logger.d("Tappx|SafeDK: Execution> Lcom/tappx/a/jj;->shouldOverrideUrlLoading(Landroid/webkit/WebView;Ljava/lang/String;)Z");
        boolean handled = handleUrlLoading(view, url);
        BrandSafetyUtils.onShouldOverrideUrlLoading("com.tappx", view, url, handled);
        return handled;
    }
}
