/*
 * Loads a web page, from a URL or an HTML string, into a WebView that is attached to the
 * activity's window or to a given overlay, and redirects that view's drawing into a bitmap that
 * another component can lock and copy. initBitmap creates the bitmap and loadInternal creates the
 * WebView, sets a scale matrix on the bitmap canvas and starts the load. Each draw into the bitmap
 * schedules a post-render pass that hides the WebView and reports the first finished frame. After
 * pixels are copied, requestBitmapRender shows the view again so it draws a new frame. A bridge
 * script is served for mraid.js requests or written into the page's HTML, and the page calls back
 * through MraidBridge. After that call, screen metrics, volume and orientation are pushed to the
 * page.
 */
package alteto.support.webview;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import alteto.support.Audio;
import alteto.support.Native;
import alteto.support.resource.RenderBitmapResource;
import alteto.support.resource.Resource;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;

public class WebResource extends Resource implements RenderBitmapResource {

    /**
     * Bridge script shared by every instance and read when a request or load happens, so setting
     * it affects later loads only; while null, mraid.js requests are not intercepted and nothing
     * is inserted into inline HTML.
     */
    static private String sAltetoBridgeJavascript = null;
    /**
     * When non-null, this is placed in front of the bridge script, and it is also what gets
     * inserted into HTML pages fetched through shouldInterceptRequest.
     */
    static private String sAltetoBridgeJavascriptAddon = null;

    static public void setAltetoBridgeJavascript(String javascript) {
        sAltetoBridgeJavascript = javascript;
    }

    static public void setAltetoBridgeJavascriptAddon(String addon) {
        sAltetoBridgeJavascriptAddon = addon;
    }

    /**
     * Callbacks come from the WebViewClient callbacks or from runnables posted to the main-thread
     * handler. The error codes used below are 1 when the target URL fails and 3 when the WebView
     * cannot be created or has failed before.
     */
    public interface Listener {
        public void onDestroyWebView();

        public void onPageLoaded();

        public void onError(String message, int errorCode);

        public void onWarning(String message);

        public void onPageClick(String clickUrl);

        public void onBitmapReady(Bitmap.Config bitmapConfig, int width, int height);

        public void onImpression(String impressionUrl);

        public void onReset();
    }

    public class WebResourceWebView extends WebView {
        public WebResourceWebView(Context context) {
            super(context);
        }

        // Draws into the bitmap canvas when one is available
        @Override
        public void onDraw(Canvas canvas) {
            // With a bitmap canvas present, the page is painted into the bitmap rather than onto
            // the screen. Each such paint schedules one post-render pass, which hides the view
            // again until the next render request.
            if (mCanvas != null) {
                final Canvas renderCanvas = mCanvas;
                super.onDraw(renderCanvas);
                schedulePostRenderWebViewRunnable();
            } else {
                super.onDraw(canvas);
            }
        }

        /**
         * Paints into the bitmap without scheduling a post-render pass; the explicit-draw timer
         * set up in initWebView calls this.
         */
        public void explicitDraw() {
            if (mCanvas != null) {
                final Canvas renderCanvas = mCanvas;
                super.onDraw(renderCanvas);
            }
        }

        /**
         * Pointer, generic motion and hover input is ignored so that only the injected click
         * events reach the page.
         */
        @Override
        public android.view.PointerIcon onResolvePointerIcon(android.view.MotionEvent event, int pointerIndex) {
            return null;
        }

        @Override
        public boolean onGenericMotionEvent(android.view.MotionEvent event) {
            return false;
        }

        @Override
        public boolean onHoverEvent(android.view.MotionEvent event) {
            return false;
        }

        @Override
        public boolean onFilterTouchEventForSecurity(android.view.MotionEvent event) {
            // Returning false drops the touch, so touches get through only during the 300 ms
            // window that click() opens.
            return mIsClicking;
        }

        @Override
        public boolean onTouchEvent(android.view.MotionEvent event) {
            if (mIsClicking) {
                return super.onTouchEvent(event);
            }
            return false;
        }
    }

    private Activity mActivity;
    /**
     * mWidth and mHeight are the bitmap size, while mContentWidth and mContentHeight are the
     * layout size given to the page; the canvas matrix scales one to the other.
     */
    private int mWidth;
    private int mHeight;
    private int mContentWidth;
    private int mContentHeight;
    /**
     * The target fields hold the current request, and they are copied into the loaded fields when
     * onPageFinished accepts the load.
     */
    private String mTargetUrl;
    private String mTargetContent;
    private String mLoadedUrl;
    private String mLoadedContent;
    private WebResourceWebView mWebView;
    /**
     * True while the WebView is shown and may draw into the bitmap; canFetchBitmap refuses pixel
     * fetches during that time.
     */
    private AtomicBoolean mWebViewVisible;
    /**
     * Set once pixels have been copied, and cleared by the post-render pass, so the same frame is
     * not fetched twice.
     */
    private AtomicBoolean mDidFetchBitmapPixels;
    private Handler mHandler;
    /**
     * mIsClicked stays true from click() until reset, and lets navigation be treated as a click.
     * mIsClicking is true only for the short touch window.
     */
    private boolean mIsClicked;
    private boolean mIsClicking;
    private boolean mIsLoaded;
    /**
     * Limits onPageClick to one report per click, however many navigations follow.
     */
    private boolean mHasVisitedClick;
    private Listener mListener;
    /**
     * Set when initWebView throws. Unlike most state it is not cleared by reset, so every later
     * load reports error 3.
     */
    private boolean mHasWebViewError;
    /**
     * Each load takes the next id, and reset sets the current id back to -1.
     */
    private int mNextLoadRequestId = 1;
    private int mCurrentLoadRequestId;
    private boolean mPageLoading;
    /**
     * Registration is tried once per instance, even when no WebView or payload existed at that
     * time.
     */
    private boolean mDocStartRegistered = false;
    private boolean mHasPageError;
    private boolean mHasTargetUrlError;
    /**
     * Cleared on each reset. It makes the first mraid.js request of a load receive the bridge and
     * later ones receive an empty script.
     */
    private AtomicBoolean mAltetoBridgeInserted;
    private boolean mWebViewDestroyed;
    private boolean mHardwareAccelerated;
    private Runnable mExplicitDrawRunnable;
    private double mExplicitDrawInterval;
    /**
     * Set by MraidBridge.boot and cleared by reset or initWebView. Every push of state into the
     * page waits for it.
     */
    private boolean mMraidStateReady = false;
    /**
     * The last values sent to the page are kept so that metrics and positions are only pushed
     * again when they change.
     */
    private float mMraidAdWidth = 0;
    private float mMraidAdHeight = 0;
    private int mMraidScreenWidth = 0;
    private int mMraidScreenHeight = 0;
    private float mMraidExposedPercentage = 0.0f;
    private String mMraidVisibleRectangle = null;
    private float mCurrentAudioVolume = 1.0f;
    private String mCurrentOrientation = "portrait";
    private boolean mOrientationLocked = false;
    private boolean mVolumeMonitoringStarted = false;
    private boolean mOrientationMonitoringStarted = false;
    private Runnable mVolumeMonitoringRunnable = null;
    private android.view.OrientationEventListener mOrientationListener = null;

    private Canvas mCanvas;
    private Bitmap mBitmap;
    private AtomicBoolean mBitmapBusy;
    private Bitmap.Config mBitmapConfig;
    private boolean mBitmapReady;
    private boolean mDestroyed;
    private boolean mVerticalFlip;
    private ViewGroup mParent;
    /**
     * Not interpreted here; initBitmap stores it and getTargetBitmapFormat returns it.
     */
    private int mTargetBitmapFormat;
    private Runnable mRequestBitmapRenderRunnable;
    private Runnable mPostFetchPixelsRunnable;
    private boolean mDidRequestBitmapRender;
    /**
     * Keeps a single post-render runnable queued, however many onDraw calls happen before it runs.
     */
    private boolean mPostRenderWebViewScheduled;
    private Runnable mPostRenderWebViewRunnable;

    public WebResource(int resourceId, Activity activity, boolean hardwareAccelerated, int width, int height, double explicitDrawInterval) {
        this(resourceId, activity, hardwareAccelerated, width, height, explicitDrawInterval, null);
    }

    /**
     * A null overlay makes the activity's decor root view the parent. The three runnables are
     * built once here and reused for every post.
     */
    public WebResource(int resourceId, Activity activity, boolean hardwareAccelerated, int width, int height, double explicitDrawInterval, ViewGroup overlay) {
        super(resourceId);

        mActivity = activity;
        mWidth = width;
        mHeight = height;
        mContentWidth = 0;
        mContentHeight = 0;
        mTargetContent = null;
        mTargetUrl = null;
        mLoadedContent = null;
        mLoadedUrl = null;
        mWebView = null;
        mWebViewVisible = new AtomicBoolean(false);
        mDidFetchBitmapPixels = new AtomicBoolean(false);
        mHandler = new Handler(Looper.getMainLooper());
        mIsClicked = false;
        mIsLoaded = false;
        mHasVisitedClick = false;
        mListener = null;
        mHasWebViewError = false;
        mCurrentLoadRequestId = -1;
        mPageLoading = false;
        mHasPageError = false;
        mHasTargetUrlError = false;
        mAltetoBridgeInserted = new AtomicBoolean(false);
        mWebViewDestroyed = false;
        mDestroyed = false;
        mVerticalFlip = false;
        mDidRequestBitmapRender = false;
        mExplicitDrawRunnable = null;
        mExplicitDrawInterval = explicitDrawInterval;
        mHardwareAccelerated = hardwareAccelerated;
        mParent = overlay != null ? overlay : (ViewGroup) (activity.getWindow().getDecorView().getRootView());
        mCanvas = null;
        mBitmap = null;
        mBitmapBusy = new AtomicBoolean(false);
        mBitmapReady = false;
        initRequestBitmapRenderRunnable();
        initPostRenderWebViewRunnable();
        initPostFetchPixelsRunnable();
    }

    public void initPostFetchPixelsRunnable() {
        // Once pixels have been copied, this asks for the next frame on the main thread unless the
        // resource was destroyed.
        mPostFetchPixelsRunnable = new Runnable() {
            public void run() {
                if (mDestroyed)
                    return;
                onPostFetchPixels();
            }
        };
    }

    public void onPostFetchPixels() {
        requestBitmapRender();
    }

    public void schedulePostFetchPixelsRunnable() {
        mHandler.post(mPostFetchPixelsRunnable);
    }

    public void mraidNotifyUnload() {
        // The unload notice is sent only to a page whose bridge has booted.
        if (mDestroyed || !mMraidStateReady)
            return;

        final WebView webView = mWebView;
        if (webView == null)
            return;

        webView.evaluateJavascript("window.gadsmebridge.notifyUnloadEvent();", null);
    }

    public void initRequestBitmapRenderRunnable() {
        mRequestBitmapRenderRunnable = new Runnable() {
            public void run() {
                requestBitmapRender();
            }
        };
    }

    @Override
    public void requestBitmapRender() {
        // Without a bitmap nothing can receive the render, so the call is ignored. Otherwise
        // making the WebView visible lets it draw, and onDraw then paints into the bitmap.
        if (mBitmap != null) {
            mDidRequestBitmapRender = true;
            setWebViewVisibility(true);
        }
    }

    /**
     * The caller's coordinates are sent straight to the WebView as a down/up pair. The touch
     * window is opened first because onFilterTouchEventForSecurity and onTouchEvent reject touches
     * outside it. A click before any load is ignored because mWebView is still null.
     */
    public void click(int x, int y) {
        if (mWebView != null) {
            mIsClicked = true;
            mHasVisitedClick = false;
            startClickTimeFrame();

            final long eventTime = SystemClock.uptimeMillis();
            final long downTime = SystemClock.uptimeMillis() + 100;

            mWebView.dispatchTouchEvent(android.view.MotionEvent.obtain(
                    eventTime,
                    downTime, android.view.MotionEvent.ACTION_DOWN, x, y, 0));

            mWebView.dispatchTouchEvent(android.view.MotionEvent.obtain(
                    eventTime,
                    downTime, android.view.MotionEvent.ACTION_UP, x, y, 0));
        }
    }

    private void startClickTimeFrame() {
        mIsClicking = true;
        // After 300 ms, touches are dropped again until the next click.
        mHandler.postDelayed(new Runnable() {
            public void run() {
                mIsClicking = false;
            }
        }, 300);
    }

    private WebViewClient getWebViewClient() {
        return new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // Any URL that ends in mraid.js is answered with the local bridge and never
                // fetched from the network.
                if (sAltetoBridgeJavascript != null
                        && request.getUrl().toString().endsWith("mraid.js")) {
                    // The first such request in a load gets the bridge, with the addon in front of
                    // it. Later ones get an empty script, so a page that includes mraid.js more
                    // than once, or already had the bridge inlined by loadInternal, does not run
                    // it again.
                    if (!mAltetoBridgeInserted.getAndSet(true)) {
                        // serve our own bridge as mraid.js
                        String javascript = sAltetoBridgeJavascript;
                        if (sAltetoBridgeJavascriptAddon != null)
                            javascript = sAltetoBridgeJavascriptAddon + " " + javascript;
                        ByteArrayInputStream bais = new ByteArrayInputStream(javascript.getBytes(StandardCharsets.UTF_8));
                        return new WebResourceResponse("text/javascript", "UTF-8", bais);
                    } else {
                        ByteArrayInputStream bais = new ByteArrayInputStream("".getBytes(StandardCharsets.UTF_8));
                        return new WebResourceResponse("text/javascript", "UTF-8", bais);
                    }
                } else if (sAltetoBridgeJavascriptAddon != null
                        && "GET".equals(request.getMethod().toUpperCase())) {
                    try {
                        // GET requests are fetched here so the addon can be inserted into HTML pages
                        URL url = new URL(request.getUrl().toString());
                        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                        for (Map.Entry<String, String> header : request.getRequestHeaders().entrySet()) {
                            conn.setRequestProperty(header.getKey(), header.getValue());
                        }
                        conn.setRequestMethod(request.getMethod());
                        String contentType = conn.getContentType();
                        if (contentType == null || !(contentType.toLowerCase().startsWith("text/html"))) {
                            conn.disconnect();
                        } else {
                            // The status line, which has a null key, and empty headers are
                            // skipped. Length and encoding headers are dropped because the body
                            // returned is the rewritten, decoded text.
                            Map<String, String> headers = new HashMap<>();
                            for (Map.Entry<String, List<String>> header : conn.getHeaderFields().entrySet()) {
                                if (header.getKey() == null)
                                    continue;
                                if (header.getValue().isEmpty())
                                    continue;
                                String headerName = header.getKey();
                                if (headerName.equalsIgnoreCase("Content-Encoding"))
                                    continue;
                                if (headerName.equalsIgnoreCase("Content-Length"))
                                    continue;
                                if (headerName.equalsIgnoreCase("Transfer-Encoding"))
                                    continue;

                                // Only the first value of a repeated header is passed on.
                                headers.put(headerName, header.getValue().get(0));
                            }
                            StringBuilder htmlSB = new StringBuilder(8192);
                            // The body is decoded as UTF-8 whatever charset the server declared,
                            // and it is returned as UTF-8.
                            try (BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"), 8192)) {
                                char[] cbuf = new char[4096];
                                while (true) {
                                    int chunk = in.read(cbuf);
                                    if (chunk == -1) {
                                        break;
                                    }
                                    htmlSB.append(cbuf, 0, chunk);
                                }
                            }
                            String html = htmlSB.toString();
                            html = insertAltetoBridgeAddonInHtml(html);
                            // The MIME type is the Content-Type up to the first ';', and the
                            // status is always reported as 200 OK.
                            return new WebResourceResponse(
                                    contentType.split(";")[0],
                                    "UTF-8",
                                    200, "OK", headers,
                                    new ByteArrayInputStream(html.getBytes(StandardCharsets.UTF_8)));
                        }
                    } catch (Throwable t) {

                    }
                }
                return super.shouldInterceptRequest(view, request);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Only the first finish of a load that is still in progress and has not failed on
                // its target counts, because onPageFinished can fire again for later navigations.
                if (mIsLoaded || mHasTargetUrlError || !mPageLoading)
                    return;
                mPageLoading = false;
                mIsLoaded = true;
                mLoadedContent = mTargetContent;
                mLoadedUrl = mTargetUrl;
                if (mListener != null)
                    mListener.onPageLoaded();
            }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);

            // Any error during a load marks a page error. Only a failure of the target URL itself
            // ends the load and reports code 1. For inline content mTargetUrl is null, so only the
            // flag is set.
            if (mPageLoading) {
                mHasPageError = true;
                if (mTargetUrl != null && mTargetUrl.equals(failingUrl)) {
                    mPageLoading = false;
                    mHasTargetUrlError = true;
                    if (mListener != null) mListener.onError("Failed to load target url: " + mTargetUrl, 1);
                }
            }
        }

            @Override
            public boolean onRenderProcessGone(WebView view,
                                               RenderProcessGoneDetail detail) {
                // Returning true tells the system the loss was handled, which keeps the app
                // process alive; the WebView is then torn down.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    return handleRenderProcessGone(view, detail);
                } else {
                    return super.onRenderProcessGone(view, detail);
                }
            }

            @TargetApi(Build.VERSION_CODES.O)
            private boolean handleRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // A warning is sent only when the system killed the renderer; a crash is not
                    // reported here.
                    if (!detail.didCrash()) {
                        if (mListener != null) mListener.onWarning("Render process was killed by the system, webview will be recreated on next load");
                    }

                    mWebViewVisible.set(false);

                    mWebViewDestroyed = true;

                    mIsLoaded = false;
                    mPageLoading = false;

                    // The dead view is detached and destroyed, and mWebView is set to null so the
                    // next loadInternal builds a fresh WebView.
                    if (mParent != null) mParent.removeView(view);

                    view.destroy();

                    mWebView = null;

                    if (mListener != null) mListener.onDestroyWebView();
                }
                return true;
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);

                // This does the same as the older callback above, taking the failing URL from the
                // request.
                if (mPageLoading) {
                    mHasPageError = true;
                    if (mTargetUrl != null) {
                        Uri uri = request.getUrl();
                        if (uri != null) {
                            String failingUrl = uri.toString();
                            if (mTargetUrl.equals(failingUrl)) {
                                mPageLoading = false;
                                mHasTargetUrlError = true;
                                if (mListener != null) mListener.onError("Failed to load target url: " + mTargetUrl, 1);
                            }
                        }
                    }
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();
                String url;
                if (uri != null)
                    url = uri.toString();
                else
                    url = null;

                // After a click on a loaded page, navigation goes to openClickUrl, whose true
                // result stops the WebView from following it. Before a click, or while still
                // loading, the WebView navigates normally.
                if (url != null && mIsClicked) {
                    if (mIsLoaded) {
                        return openClickUrl(url);
                    }
                }

                return false;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                if (url != null && mIsClicked) {
                    if (mIsLoaded) {
                        return openClickUrl(url);
                    }
                }

                return false;
            }
        };
    }

    private void updateOrientation() {
        // Rotations 0 and 180 count as portrait and the others as landscape.
        final int rotation = mActivity.getWindowManager().getDefaultDisplay().getRotation();
        String newOrientation = (rotation == android.view.Surface.ROTATION_0 || rotation == android.view.Surface.ROTATION_180) ? "portrait" : "landscape";

        boolean newOrientationLocked = false;
        try {
            // An auto-rotate setting of 0 counts as locked. It defaults to 1 when missing, and a
            // read failure leaves the value unlocked.
            int setting = Settings.System.getInt(mActivity.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
            newOrientationLocked = setting == 0;
        } catch (Exception e) {

        }
        // Nothing is sent when both values match the stored ones. This includes the first call
        // from startOrientationMonitoring on a device that matches the initial portrait, unlocked
        // defaults.
        if (!mCurrentOrientation.equals(newOrientation) || mOrientationLocked != newOrientationLocked) {
            mCurrentOrientation = newOrientation;
            mOrientationLocked = newOrientationLocked;

            if (mMraidStateReady && mWebView != null) {
                String js = "window.gadsmebridge.setAppOrientation('" + newOrientation + "', " + (newOrientationLocked ? "true" : "false") + ");";
                mWebView.evaluateJavascript(js, null);
            }
        }
    }

    private void updateAudioVolume(float newVolume) {
        // Every call sends the volume once the bridge has booted, with no change check. Before
        // boot the value is not stored either.
        if (mMraidStateReady && mWebView != null) {
            mCurrentAudioVolume = newVolume;
            String js = "window.gadsmebridge.setAudioVolume(" + newVolume + ");";
            mWebView.evaluateJavascript(js, null);
        }
    }

    private void startOrientationMonitoring() {
        if (mOrientationMonitoringStarted) {
            return;
        }

        mOrientationMonitoringStarted = true;

        updateOrientation();

        mOrientationListener = new android.view.OrientationEventListener(mActivity) {
            @Override
            public void onOrientationChanged(int orientation) {
                updateOrientation();
            }
        };

        if (mOrientationListener.canDetectOrientation()) {
            mOrientationListener.enable();
        }
    }

    private void stopOrientationMonitoring() {
        mOrientationMonitoringStarted = false;

        if (mOrientationListener != null) {
            mOrientationListener.disable();
            mOrientationListener = null;
        }
    }

    private void startAudioVolumeMonitoring() {
        if (mVolumeMonitoringStarted) {
            return;
        }

        mVolumeMonitoringStarted = true;

        // The shared volume is polled about every 970 ms, starting at once. The loop ends when the
        // flag is cleared or the resource is destroyed, and stopAudioVolumeMonitoring also removes
        // the queued run.
        mVolumeMonitoringRunnable = new Runnable() {
            public void run() {
                if (mDestroyed || !mVolumeMonitoringStarted)
                    return;

                float newVolume = (float) Audio.sLastResolvedAudioVolume;
                updateAudioVolume(newVolume);

                mHandler.postDelayed(mVolumeMonitoringRunnable, 970);
            }
        };

        mVolumeMonitoringRunnable.run();
    }

    private void stopAudioVolumeMonitoring() {
        mVolumeMonitoringStarted = false;
        if (mVolumeMonitoringRunnable != null) {
            mHandler.removeCallbacks(mVolumeMonitoringRunnable);
            mVolumeMonitoringRunnable = null;
        }
    }

    private void mraidBindScreenMetrics() {
        mraidSetScreenMetrics();
        // Reschedules itself every 100 ms until destroy() or until the WebView is replaced, whose
        // initWebView starts a loop of its own. Each pass pushes values only after boot and only
        // when they changed.
        final WebView webView = mWebView;
        // A new main-looper handler is used here, so destroy's removeCallbacks on mHandler does
        // not cancel this loop; the mDestroyed check ends it.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mDestroyed || mWebView != webView) {
                    return;
                }
                mraidBindScreenMetrics();
            }
        }, 100);
    }

    public void mraidSetExposure(float exposedPercentage) {
        if (mDestroyed || !mMraidStateReady || mWebView == null)
            return;
        // The percentage is stored so that mraidSetScreenMetrics can send it again after a
        // position change.
        mMraidExposedPercentage = exposedPercentage;
        String visibilityRect = mMraidVisibleRectangle == null ? "null" : mMraidVisibleRectangle;
        String occlusions = "[]";
        // Locale.US keeps '.' as the decimal mark, and %f writes six decimals, so 50 becomes
        // 50.000000. Before positions are computed the rectangle is the literal null, and
        // occlusions are always an empty array.
        String js = String.format(Locale.US, "window.gadsmebridge.setExposure(%f, %s, %s);", exposedPercentage, visibilityRect, occlusions);
        mWebView.evaluateJavascript(js, null);
    }

    private void mraidSetScreenMetrics() {
        if (!mMraidStateReady || mWebView == null) {
            return;
        }

        // Returns early until the bridge has booted, so the 100 ms loop does nothing before then.
        final DisplayMetrics metrics = new DisplayMetrics();
        mActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        int screenHeight = metrics.heightPixels;
        int screenWidth = metrics.widthPixels;

        if (screenHeight > 0 && screenWidth > 0) {
            // The display size is scaled by the larger of the two content-to-display ratios. For
            // content 200x100 on an 800 high, 400 wide display both ratios are 0.25, which gives
            // 200 and 100.
            float screenScale = Math.max(((float) mContentWidth) / ((float) screenHeight), ((float) mContentHeight) / ((float) screenWidth));
            screenHeight = (int) Math.ceil(screenHeight * screenScale);
            screenWidth = (int) Math.ceil(screenWidth * screenScale);

            // Size and max size are pushed only when the scaled pair differs from the last one
            // sent.
            if (mMraidScreenWidth != screenHeight || mMraidScreenHeight != screenWidth) {
                mMraidScreenWidth = screenHeight;
                mMraidScreenHeight = screenWidth;
                mWebView.evaluateJavascript("window.gadsmebridge.setScreenSize(" + screenHeight + "," + screenWidth + "); window.gadsmebridge.setMaxSize(" + screenHeight + "," + screenWidth + ");", null);
            }
        }

        if (!(mContentWidth > 0 && mHeight > 0)) {
            return;
        }

        int adWidth = mContentWidth;
        int adHeight = mContentHeight;
        // Content covering less than 1.6% of the scaled screen area is enlarged to exactly that
        // share. For content 256x1 against 256x128 the share is 0.0078. Then s is 2.048, giving
        // 524x2.
        if (adHeight > 0 && (float) adWidth * adHeight / ((float) screenHeight * screenWidth) < 0.016) {
            float s = (float) screenHeight * screenWidth * 0.016f / ((float) adWidth * (float) adHeight);
            adWidth = Math.round(adWidth * s);
            adHeight = Math.round(adHeight * s);
        }

        if (adWidth != mMraidAdWidth || adHeight != mMraidAdHeight) {
            mMraidAdWidth = adWidth;
            mMraidAdHeight = adHeight;

            // The ad is placed at the origin, and its whole area is the visible rectangle that
            // mraidSetExposure passes on.
            int visibleX = 0;
            int visibleY = 0;
            float visibleWidth = mMraidAdWidth;
            float visibleHeight = mMraidAdHeight;

            mMraidVisibleRectangle = "{x:" + visibleX + ",y:" + visibleY + ",width:" + visibleWidth + ",height:" + visibleHeight + "}";

            mWebView.evaluateJavascript("window.gadsmebridge.setDefaultPosition(" + visibleX + "," + visibleY + "," + visibleWidth + "," + visibleHeight + "); window.gadsmebridge.setCurrentPosition(" + visibleX + "," + visibleY + "," + visibleWidth + "," + visibleHeight + ");", null);

            // The stored exposure is sent again so the page sees it with the new rectangle.
            mraidSetExposure(mMraidExposedPercentage);
        }
    }

    public void load(String url, String content, int contentWidth, int contentHeight, Listener listener) {
        // Inline content takes priority, so the URL is ignored whenever content is non-null.
        if (content != null) {
            loadContent(content, contentWidth, contentHeight, listener);
        } else {
            loadUrl(url, contentWidth, contentHeight, listener);
        }
    }

    public boolean canFetchBitmap() {
        // Fetching is refused while the WebView is visible and rendering, and after pixels were
        // taken until the post-render pass clears the flag.
        return !(mWebViewVisible.get() || mDidFetchBitmapPixels.get());
    }

    public void loadUrl(String url, int contentWidth, int contentHeight, Listener listener) {
        loadInternal(url, null, contentWidth, contentHeight, listener);
    }

    public void loadContent(String content, int contentWidth, int contentHeight, Listener listener) {
        loadInternal(null, content, contentWidth, contentHeight, listener);
    }

    public void reset() {
        // The page is told it is unloading only if it had finished loading and booted the bridge.
        if (mIsLoaded && mMraidStateReady) {
            mraidNotifyUnload();
        }

        if (mVolumeMonitoringStarted) {
            stopAudioVolumeMonitoring();
        }

        if (mOrientationMonitoringStarted) {
            stopOrientationMonitoring();
        }

        // The previous listener gets onReset and is then dropped, so callbacks from the old load
        // no longer reach it. The WebView, bitmap, content size, mHasWebViewError and
        // mDocStartRegistered are kept.
        if (mListener != null) {
            mListener.onReset();
            mListener = null;
        }
        mPageLoading = false;
        mTargetUrl = null;
        mTargetContent = null;
        mHasPageError = false;
        mHasTargetUrlError = false;
        mIsClicked = false;
        mIsLoaded = false;
        mHasVisitedClick = false;
        mMraidScreenWidth = 0;
        mMraidScreenHeight = 0;
        mMraidAdWidth = 0;
        mMraidAdHeight = 0;
        mMraidStateReady = false;
        mAltetoBridgeInserted.set(false);
        mCurrentLoadRequestId = -1;
    }

    @Override
    public Bitmap tryLockBitmap() {
        // Returns null when fetching is not allowed or another caller holds the lock. A non-null
        // result must be released with unlockBitmap.
        if (!canFetchBitmap())
            return null;
        if (mBitmapBusy.getAndSet(true)) {
            return null;
        }
        return mBitmap;
    }

    @Override
    public void unlockBitmap(boolean didFetchPixels) {
        // When pixels were copied, further fetches are blocked and a new render is requested on
        // the main thread; the lock is released in either case.
        if (didFetchPixels) {
            mDidFetchBitmapPixels.set(true);
            schedulePostFetchPixelsRunnable();
        }
        mBitmapBusy.set(false);
    }

    public void destroyBitmap() {
        if (mBitmap == null) {
            return;
        }

        // While the bitmap is locked, recycling is retried every 100 ms until unlockBitmap
        // releases it.
        if (mBitmapBusy.get()) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    destroyBitmap();
                }
            }, 100);
        } else {
            mBitmap.recycle();
            mBitmap = null;
        }
    }

    public int getHeight() {
        return mHeight;
    }

    public int getWidth() {
        return mWidth;
    }

    @Override
    public int getTargetBitmapFormat() {
        return mTargetBitmapFormat;
    }

    public int getContentHeight() {
        return mContentHeight;
    }

    public int getContentWidth() {
        return mContentWidth;
    }

    private String buildDocStartPayload() {
        // With no bridge script the payload is empty and nothing is registered. An empty addon is
        // skipped, so the payload becomes the addon, a space, and then the bridge.
        String javascriptAltetoBridge = sAltetoBridgeJavascript;
        if (javascriptAltetoBridge == null)
            return "";
        String payload;
        String javascriptBridgeAddon = sAltetoBridgeJavascriptAddon;
        if (javascriptBridgeAddon != null && javascriptBridgeAddon.length() > 0) {
            payload = sAltetoBridgeJavascriptAddon + " " + javascriptAltetoBridge;
        } else {
            payload = javascriptAltetoBridge;
        }
        return payload;
    }

    private void tryRegisterDocStartScript() {
        if (mDocStartRegistered)
            return;
        mDocStartRegistered = true;

        if (mWebView == null) {
            return;
        }

        String payload = buildDocStartPayload();

        if (payload == null || payload.isEmpty())
            return;

        // The WebViewCompat class is loaded first, so without androidx.webkit the
        // ClassNotFoundException is caught and DocumentStartScriptHelper is never reached. Any
        // failure leaves the mraid.js interception and HTML insertion paths.
        try {
            Class.forName("androidx.webkit.WebViewCompat");
            DocumentStartScriptHelper.install(mWebView, payload);
        } catch (Throwable t) {

        }
    }

    public void loadInternal(String url, String content, int contentWidth, int contentHeight, Listener listener) {
        if (mDestroyed)
            return;
        // Reset comes first so the old listener gets onReset before the new one is installed.
        reset();
        mCurrentLoadRequestId = mNextLoadRequestId++;
        mListener = listener;

        // An earlier WebView creation failure makes every load fail with code 3.
        if (mHasWebViewError) {
            if (listener != null)
                listener.onError("Cannot load content because web resource has errors", 3);
            return;
        }

        if (mWebView == null) {
            initWebView();
        }

        // initWebView may have failed just now, in which case it has already reported the error
        // through the new listener.
        if (mHasWebViewError || mWebView == null)
            return;

        mTargetContent = content;
        mTargetUrl = url;

        mContentWidth = contentWidth;
        mContentHeight = contentHeight;

        // This is set before loading starts so that onPageFinished and the error callbacks treat
        // the callbacks that follow as part of this load.
        mPageLoading = true;

        Rect viewRect = new Rect(0, 0, mContentWidth, mContentHeight);

        // The WebView is given exactly the content size so that the page lays out at that size,
        // independent of the bitmap size.
        FrameLayout.MarginLayoutParams params = new FrameLayout.LayoutParams(viewRect.width(), viewRect.height());
        params.setMargins(viewRect.left, viewRect.top, 0, 0);
        mWebView.setLayoutParams(params);
        mWebView.measure(View.MeasureSpec.makeMeasureSpec(mContentWidth, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(mContentHeight, View.MeasureSpec.EXACTLY));

        Matrix matrix = new Matrix();
        matrix.reset();

        if (mContentWidth > 0 && mContentHeight > 0) {
            // This maps content pixels onto the bitmap. For content 320x50 and a bitmap of 640x100
            // both scales are 2. A zero content size keeps the identity matrix.
            matrix.setScale(mWidth / ((float) mContentWidth), mHeight / ((float) mContentHeight));
        }

        if (mVerticalFlip) {
            // The optional flip mirrors the image top to bottom about the bitmap's centre.
            matrix.postScale(1.0f, -1.0f, 0.5f * mWidth, 0.5f * mHeight);
        }

        // mCanvas is created in initWebView only when a bitmap already exists, so initBitmap must
        // run before the first load.
        mCanvas.setMatrix(matrix);

        tryRegisterDocStartScript();

        if (content != null) {
            String contentPage = content;
            // The bridge is written into the inline HTML, and the flag is set so that an mraid.js
            // request from the same page gets an empty script.
            if (!mAltetoBridgeInserted.get() && sAltetoBridgeJavascript != null) {
                mAltetoBridgeInserted.set(true);
                contentPage = insertAltetoBridgeJavascriptInHtml(contentPage);
            }

            mWebView.setVisibility(View.VISIBLE);
            // With a null base URL the content loads as about:blank.
            mWebView.loadDataWithBaseURL(null, contentPage, "text/html; charset=utf-8", "UTF-8", null);
        } else {
            mWebView.setVisibility(View.VISIBLE);
            mWebView.loadUrl(mTargetUrl);
        }
    }

    private boolean openClickUrl(String clickUrl) {
        // The URL is accepted only after a click on a loaded page, and only for http, https and
        // market schemes. Other schemes return false, so the WebView handles them.
        if (mWebView != null && clickUrl != null && mIsClicked && mIsLoaded) {
            if (clickUrl.startsWith("http://") || clickUrl.startsWith("https://") || clickUrl.startsWith("market://")) {
                // Only the first accepted URL per click is reported, but true is returned every
                // time, so later navigations are blocked too.
                if (!mHasVisitedClick) {
                    mHasVisitedClick = true;
                    if (mListener != null) {
                        mListener.onPageClick(clickUrl);
                    }
                }
                return true;
            }
        }
        return false;
    }

    public void schedulePostRenderWebViewRunnable() {
        if (mPostRenderWebViewScheduled)
            return;
        mPostRenderWebViewScheduled = true;
        mHandler.post(mPostRenderWebViewRunnable);
    }

    public void initPostRenderWebViewRunnable() {
        mPostRenderWebViewScheduled = false;
        mPostRenderWebViewRunnable = new Runnable() {
            public void run() {
                if (mDestroyed) {
                    return;
                }
                mPostRenderWebViewScheduled = false;
                onPostRenderWebView();
            }
        };
    }

    /**
     * This runs once after one or more draws into the bitmap. It hides the WebView and clears the
     * fetch flag so the new frame can be taken, and it reports onBitmapReady only for the first
     * frame of the bitmap.
     */
    public void onPostRenderWebView() {

        mDidRequestBitmapRender = false;

        mDidFetchBitmapPixels.set(false);

        setWebViewVisibility(false);

        if (mBitmap != null && !mBitmapReady) {
            mBitmapReady = true;
            if (mListener != null)
                mListener.onBitmapReady(mBitmapConfig, mWidth, mHeight);
        }
    }

    public void initWebView() {
        try {
            // Any failure while building or attaching the view is caught below and makes
            // mHasWebViewError permanent.
            mWebView = new WebResourceWebView(mActivity);

            if (mHardwareAccelerated) {
                mWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            }

            mWebView.setInitialScale(100);
            mWebView.setHorizontalScrollBarEnabled(false);
            mWebView.setVerticalScrollBarEnabled(false);
            mWebView.setWebViewClient(getWebViewClient());

            // Touches are dropped while another window covers the view.
            mWebView.setFilterTouchesWhenObscured(true);

            // Page script reaches MraidBridge under this name.
            mWebView.addJavascriptInterface(new MraidBridge(), "AltetoNativeBridgeAndroid");

            final WebSettings webSettings = mWebView.getSettings();
            webSettings.setLoadWithOverviewMode(true);
            webSettings.setUseWideViewPort(false);
            webSettings.setJavaScriptEnabled(true);
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

            // A new view starts without a booted bridge and starts its own screen-metrics loop.
            // The loop of the replaced view ends because it checks which WebView is current.
            mMraidStateReady = false;

            mraidBindScreenMetrics();

            android.webkit.CookieManager.getInstance().setAcceptCookie(true);

            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            android.webkit.CookieManager.getInstance().setAcceptThirdPartyCookies(mWebView, true);

            // Either way the view is attached to the parent, since it has to be in the window to
            // lay out and draw.
            if (mExplicitDrawInterval > 0.0) {
                mParent.addView(mWebView);

                // When an interval is given, the loaded page is also drawn into the bitmap on a
                // fixed timer in seconds, for example 0.5 gives 500 ms. The timer of a replaced
                // WebView is stopped first, and destroy() stops this one.
                mHandler.removeCallbacks(mExplicitDrawRunnable);
                mExplicitDrawRunnable = new Runnable() {
                    public void run() {

                        if (mIsLoaded && mWebView != null)
                            mWebView.explicitDraw();

                        mHandler.postDelayed(mExplicitDrawRunnable, Math.round(mExplicitDrawInterval * 1000.0));
                    }
                };

                mHandler.postDelayed(mExplicitDrawRunnable, Math.round(mExplicitDrawInterval * 1000.0));
            } else {
                mParent.addView(mWebView);
            }

            // The canvas wraps the existing bitmap; without a bitmap it stays null.
            if (mCanvas == null && mBitmap != null)
                mCanvas = new Canvas(mBitmap);

            // The view starts visible so that it draws the first frame into the bitmap.
            mWebViewVisible.set(true);
            mWebViewDestroyed = false;
        } catch (Throwable e) {
            mHasWebViewError = true;
            mWebView = null;
            if (mListener != null)
                mListener.onError("Failed to initialize webview", 3);
        }
    }

    public Bitmap initBitmap(Bitmap.Config bitmapConfig, int targetBitmapFormat) {
        // The format is always updated. An existing bitmap is returned unchanged, so a new config
        // and size have no effect.
        mTargetBitmapFormat = targetBitmapFormat;
        if (mBitmap != null) {
            return mBitmap;
        }
        mBitmapConfig = bitmapConfig;
        // The bitmap is created at the resource's size, not the content size.
        mBitmap = Bitmap.createBitmap(mWidth, mHeight, bitmapConfig);
        return mBitmap;
    }

    public void destroy() {
        if (mDestroyed)
            return;

        // Unload is sent before mDestroyed is set, because mraidNotifyUnload returns early once
        // the resource is destroyed.
        mraidNotifyUnload();

        mDestroyed = true;

        mHandler.removeCallbacks(mExplicitDrawRunnable);

        stopAudioVolumeMonitoring();

        stopOrientationMonitoring();

        // The instance is taken out of the shared Resource registry under its id.
        Resource.removeInstance(mResourceId);

        mPageLoading = false;
        mIsLoaded = false;

        mWebViewVisible.set(false);

        if (mWebView != null) {
            if (mParent != null)
                mParent.removeView(mWebView);
            mWebView.destroy();
            mWebView = null;
        }

        destroyBitmap();
    }

    public void setWebViewVisibility(boolean visible) {
        if (mDestroyed)
            return;

        // The view is changed only when the flag actually flips. INVISIBLE keeps the layout, so
        // the page keeps its size while hidden.
        boolean wasVisible = mWebViewVisible.getAndSet(visible);

        if (wasVisible != visible) {
            if (mWebView != null) {
                mWebView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
            }
        }
    }

    /**
     * JavaScript calls these methods on a WebView thread, not the UI thread, so each method that
     * touches state posts its work to the main handler.
     */
    public class MraidBridge {
        private MraidBridge() {
        }

        @android.webkit.JavascriptInterface
        public void boot() {
            mHandler.post(new Runnable() {
                public void run() {
                    // Boot runs once per load, because reset and initWebView clear the ready flag.
                    // It pushes metrics and starts the monitors before the page is told it is
                    // ready.
                    if (mMraidStateReady) {
                        return;
                    }
                    mMraidStateReady = true;

                    mraidSetScreenMetrics();

                    startAudioVolumeMonitoring();
                    startOrientationMonitoring();

                    String js = "";
                    // The host version is sent only when it is known.
                    if (Native.ALTETO_SDK_VERSION != null)
                        js += "window.gadsmebridge.setHostSDKVersion('" + Native.ALTETO_SDK_VERSION + "'); ";

                    js += "window.gadsmebridge.setState('default'); window.gadsmebridge.notifyReadyEvent(); ";

                    if (mWebView != null)
                        mWebView.evaluateJavascript(js, null);
                }
            });
        }

        @android.webkit.JavascriptInterface
        public void consoleLog(String message) {
            // Page console messages go to logcat under the ALTETO tag.
            android.util.Log.d("ALTETO", "console.log: " + message);
        }

        @android.webkit.JavascriptInterface
        public void runCommand(String command, String arguments) {
            mHandler.post(new Runnable() {
                public void run() {
                    try {
                        JSONArray argumentsArray = new JSONArray(arguments);
                        // Only the open command is handled, and only after a click, with arguments
                        // shaped as ["url", address]. openClickUrl still requires a loaded page.
                        // Malformed JSON is printed and otherwise ignored.
                        if (mIsClicked && "open".equals(command)) {
                            if (argumentsArray.length() >= 2 && "url".equals(argumentsArray.getString(0))) {
                                String clickUrl = argumentsArray.getString(1);
                                if (clickUrl != null) {
                                    openClickUrl(clickUrl);
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        @android.webkit.JavascriptInterface
        public void impression(final String source) {
            // Impressions are forwarded with their source whether or not a click happened.
            mHandler.post(new Runnable() {
                public void run() {
                    if (mListener != null)
                        mListener.onImpression(source);
                }
            });
        }
    }

    // Returns the index of the first "<head" tag outside HTML comments, or -1
    private int findHtmlHeadIndex(String html) {
        int strLength = html.length();
        boolean inHtmlComment = false;
        for (int strIndex = 0; strIndex < strLength; ++strIndex) {
            final char strChar = html.charAt(strIndex);
            if (inHtmlComment) {
                if (strChar == '-') {
                    // Inside a comment only "-->" matters, and the index skips past it. In "<!--
                    // <head> --><HEAD>" the commented tag is skipped, and 15 is returned for the
                    // tag after it.
                    if (html.substring(strIndex, Math.min(strIndex + 3, strLength)).equals("-->")) {
                        strIndex += 2;
                        inHtmlComment = false;
                    }
                }
            } else if (strChar == '<') {
                if (html.substring(strIndex, Math.min(strIndex + 4, strLength)).equals("<!--")) {
                    strIndex += 3;
                    inHtmlComment = true;
                } else if (html.substring(strIndex, Math.min(strIndex + 5, strLength)).toLowerCase().equals("<head")) {
                    return strIndex;
                }
            }
        }
        return -1;
    }

    /**
     * The bridge goes into a script element placed right after the '>' of the head tag; for
     * "<html><head><title>" it follows "<head>". Without a head tag, or without a closing '>', the
     * HTML is returned unchanged.
     */
    private String insertAltetoBridgeJavascriptInHtml(String html) {
        if (sAltetoBridgeJavascript != null) {
            int headIndex = findHtmlHeadIndex(html);
            if (headIndex != -1) {
                int headCloseIndex = html.indexOf('>', headIndex);
                if (headCloseIndex != -1) {
                    html = html.substring(0, headCloseIndex + 1) + "<script type=\"text/javascript\">" + sAltetoBridgeJavascript + "</script>" + html.substring(headCloseIndex + 1);
                }
            }
        }
        return html;
    }

    /**
     * This uses the same placement as the bridge insertion, but with the addon script, for HTML
     * fetched in shouldInterceptRequest.
     */
    private String insertAltetoBridgeAddonInHtml(String html) {
        String addonScript = sAltetoBridgeJavascriptAddon;
        if (addonScript != null) {
            int headIndex = findHtmlHeadIndex(html);
            if (headIndex != -1) {
                int headCloseIndex = html.indexOf('>', headIndex);
                if (headCloseIndex != -1) {
                    html = html.substring(0, headCloseIndex + 1) + "<script type=\"text/javascript\">" + addonScript + "</script>" + html.substring(headCloseIndex + 1);
                }
            }
        }
        return html;
    }
}
