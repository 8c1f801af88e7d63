/*
 * Tests the WebView-backed resource under Robolectric. It covers bridge script injection, load,
 * error, impression and click reports, mraid.js and page interception, bridge commands, the locked
 * render bitmap, and teardown. Each test drives the WebViewClient and JavaScript interface by hand
 * through the shadow of the WebView the resource attaches, recording listener callbacks in heard.
 * The bridge scripts and SDK version are global, so clearScripts resets them after every test.
 */
package alteto.support.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import alteto.support.Native;
import alteto.support.resource.Resource;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebResourceTest {
    private static final String BRIDGE = "window.bridge=1;";
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final List<String> heard = new ArrayList<>();
    private final WebResource.Listener listener = listener(heard);
    /**
     * Id 7 is what destroy later removes from Resource's registry; bitmap events report 200 by 100
     * even though pages are 400 by 200.
     */
    private WebResource resource = new WebResource(7, activity, false, 200, 100, 0);

    @After
    public void clearScripts() {
        // These settings are static, so without this reset one test's scripts and version would
        // leak into the next.
        WebResource.setAltetoBridgeJavascript(null);
        WebResource.setAltetoBridgeJavascriptAddon(null);
        Native.ALTETO_SDK_VERSION = null;
    }

    static WebResource.Listener listener(List<String> heard) {
        return new WebResource.Listener() {
            @Override public void onDestroyWebView() { heard.add("destroyed"); }
            @Override public void onPageLoaded() { heard.add("loaded"); }
            @Override public void onError(String message, int code) { heard.add("error " + code); }
            @Override public void onWarning(String message) { heard.add("warning"); }
            @Override public void onPageClick(String url) { heard.add("click " + url); }
            @Override public void onBitmapReady(Bitmap.Config config, int w, int h) { heard.add("bitmap " + w + "x" + h); }
            @Override public void onImpression(String url) { heard.add("impression " + url); }
            @Override public void onReset() { heard.add("reset"); }
        };
    }

    private WebView webView() {
        // The resource attaches its WebView directly under the decor view, where this search finds
        // it; once destroy detaches it, the search gives null.
        ViewGroup root = (ViewGroup) activity.getWindow().getDecorView().getRootView();
        for (int i = 0; i < root.getChildCount(); i++) {
            if (root.getChildAt(i) instanceof WebView) return (WebView) root.getChildAt(i);
        }
        return null;
    }

    private WebViewClient client() {
        return shadowOf(webView()).getWebViewClient();
    }

    private WebResource.MraidBridge bridge() {
        // The lookup name must match the name the resource registers the interface under.
        return (WebResource.MraidBridge) shadowOf(webView()).getJavascriptInterface("AltetoNativeBridgeAndroid");
    }

    private String lastScript() {
        return shadowOf(webView()).getLastEvaluatedJavascript();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Public so the companion test can build requests; every request claims the main frame and no
     * gesture.
     */
    public static WebResourceRequest request(String url, String method) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return method; }
            @Override public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
    }

    private static String body(WebResourceResponse response) throws Exception {
        return new String(response.getData().readAllBytes(), StandardCharsets.UTF_8);
    }

    private void loadPage(String html) {
        // Sets up an ARGB_8888 bitmap first, then finishes the blank page so the loaded event
        // fires.
        resource.initBitmap(Bitmap.Config.ARGB_8888, 1);
        resource.loadContent(html, 400, 200, listener);
        client().onPageFinished(webView(), "about:blank");
    }

    @Test
    public void loadContentInsertsBridgeAndReportsLoadedOnce() {
        WebResource.setAltetoBridgeJavascript(BRIDGE);
        resource.initBitmap(Bitmap.Config.ARGB_8888, 1);
        // The commented-out <head> is passed over and the match ignores case, so the script goes
        // right after the real <HEAD lang=en> tag.
        resource.loadContent("<!-- <head> --><HEAD lang=en><title>t</title></HEAD>", 400, 200, listener);
        assertNotNull(webView());
        assertEquals("<!-- <head> --><HEAD lang=en><script type=\"text/javascript\">" + BRIDGE
                + "</script><title>t</title></HEAD>", shadowOf(webView()).getLastLoadDataWithBaseURL().data);
        client().onPageFinished(webView(), "about:blank");
        // A second finish does not report loaded again.
        client().onPageFinished(webView(), "about:blank");
        assertEquals(List.of("loaded"), heard);

        // BRIDGE is still set, yet a page with no head is loaded unchanged, and the new load first
        // reports reset to the listener.
        resource.load("https://ad.test/", "<p>no head</p>", 400, 200, listener);
        assertEquals("<p>no head</p>", shadowOf(webView()).getLastLoadDataWithBaseURL().data);
        assertEquals(List.of("loaded", "reset"), heard);
    }

    @Test
    public void loadUrlReportsTargetErrorsAndServesBridgeScripts() throws Exception {
        resource.initBitmap(Bitmap.Config.ARGB_8888, 1);
        resource.loadUrl("https://ad.test/page", 400, 200, listener);
        assertEquals("https://ad.test/page", shadowOf(webView()).getLastLoadedUrl());
        // Of two failures, a sub-resource through the older callback and the page through the
        // newer one, exactly one error with code 1 is reported, and the failed page never reports
        // loaded.
        client().onReceivedError(webView(), -2, "lookup", "https://ad.test/pixel.png");
        client().onReceivedError(webView(), request("https://ad.test/page", "GET"), new WebResourceError() {
            @Override public int getErrorCode() { return -2; }
            @Override public CharSequence getDescription() { return "lookup"; }
        });
        client().onPageFinished(webView(), "https://ad.test/page");
        assertEquals(List.of("error 1"), heard);

        WebResource.setAltetoBridgeJavascript(BRIDGE);
        WebResource.setAltetoBridgeJavascriptAddon("window.addon=1;");
        // A fresh load of the same URL reports loaded when it finishes.
        resource.loadUrl("https://ad.test/page", 400, 200, listener);
        client().onPageFinished(webView(), "https://ad.test/page");
        assertTrue(heard.contains("loaded"));
        WebResourceRequest mraid = request("https://ad.test/mraid.js", "GET");
        // The first mraid.js request gets the addon, a space, then the bridge; a repeat gets an
        // empty body.
        assertEquals("window.addon=1; " + BRIDGE, body(client().shouldInterceptRequest(webView(), mraid)));
        assertEquals("", body(client().shouldInterceptRequest(webView(), mraid)));

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The served page carries a charset, an encoding header and a custom header, to check what
        // interception keeps.
        server.createContext("/", exchange -> {
            byte[] page = "<html><head><title>p</title></head></html>".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            exchange.getResponseHeaders().add("Content-Encoding", "identity");
            exchange.getResponseHeaders().add("X-Ad", "1");
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/ad.html";
            WebResourceResponse page = client().shouldInterceptRequest(webView(), request(url, "GET"));
            // A page fetched through interception gets only the addon injected after <head>, not
            // BRIDGE.
            assertEquals("<html><head><script type=\"text/javascript\">window.addon=1;</script><title>p</title></head></html>",
                    body(page));
            // The charset is dropped from the MIME type.
            assertEquals("text/html", page.getMimeType());
            List<String> headers = new ArrayList<>();
            // Names are lowercased first, so the checks hold whatever case the response map uses.
            page.getResponseHeaders().forEach((name, value) -> headers.add(name.toLowerCase(Locale.ROOT) + ": " + value));
            assertTrue(headers.contains("x-ad: 1"));
            for (String header : headers) {
                // Custom headers pass through, while Content-Length and Content-Encoding are
                // removed.
                assertFalse(header.startsWith("content-length") || header.startsWith("content-encoding"));
            }
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void bridgeBootsOnceAndRelaysImpressionsAndOpenCommands() {
        Locale previous = Locale.getDefault();
        // German formatting uses a decimal comma, so this checks that figures such as 0.500000
        // still use a dot.
        Locale.setDefault(Locale.GERMANY);
        try {
            Native.ALTETO_SDK_VERSION = "5.1";
            loadPage("<html></html>");
            bridge().boot();
            idle();
            // The first boot sends the version, the default state and the ready event in one
            // script.
            assertEquals("window.gadsmebridge.setHostSDKVersion('5.1'); window.gadsmebridge.setState('default'); "
                    + "window.gadsmebridge.notifyReadyEvent(); ", lastScript());
            webView().evaluateJavascript("marker", null);
            // A second boot sends nothing, so marker stays the last script.
            bridge().boot();
            idle();
            assertEquals("marker", lastScript());

            // An ad of a normal size is reported at its own size.
            resource.mraidSetExposure(0.5f);
            // Exposure is written with six decimals, and the rectangle is the 400 by 200 content
            // size.
            assertEquals("window.gadsmebridge.setExposure(0.500000, {x:0,y:0,width:400.0,height:200.0}, []);", lastScript());

            bridge().impression("https://ad.test/imp");
            // An open command before any click is not reported.
            bridge().runCommand("open", "[\"url\",\"https://ad.test/before-click\"]");
            idle();
            resource.click(10, 10);
            // After the click, a bad argument string, a missing URL and a close command are all
            // ignored; only the well-formed open is reported as a click.
            bridge().runCommand("open", "not json");
            bridge().runCommand("open", "[\"url\"]");
            bridge().runCommand("close", "[\"url\",\"https://ad.test/close\"]");
            bridge().runCommand("open", "[\"url\",\"https://ad.test/landing\"]");
            idle();
            assertEquals(List.of("loaded", "impression https://ad.test/imp", "click https://ad.test/landing"), heard);
        } finally {
            // Restores the default locale even when an assertion fails.
            Locale.setDefault(previous);
        }
    }

    @Test
    public void tinyAdIsReportedBoostedAndOnlyOnce() {
        resource.initBitmap(Bitmap.Config.ARGB_8888, 1);
        resource.loadContent("<html></html>", 400, 2, listener);
        client().onPageFinished(webView(), "about:blank");
        bridge().boot();
        idle();
        resource.mraidSetExposure(0.5f);
        // A 400 by 2 page is reported to the bridge at 874 by 4, not at its own size.
        assertEquals("window.gadsmebridge.setExposure(0.500000, {x:0,y:0,width:874.0,height:4.0}, []);", lastScript());
        // Unchanged metrics are not sent again on the next passes.
        webView().evaluateJavascript("marker", null);
        // 300 ms of clock gives the later passes time to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals("marker", lastScript());
    }

    @Test
    public void explicitDrawTimerEndsAtDestroy() {
        // Built with 0.5 as the last argument instead of 0.
        resource = new WebResource(8, activity, false, 200, 100, 0.5);
        loadPage("<html></html>");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        resource.destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // Duration.ZERO from getNextScheduledTaskTime means no task is left pending on the main
        // looper.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void clickThroughTakesOverWebLinksAfterAClick() {
        loadPage("<html></html>");
        // Before any click, a web link is left to the WebView.
        assertFalse(client().shouldOverrideUrlLoading(webView(), request("https://ad.test/a", "GET")));
        resource.click(5, 5);
        // After a click, a tel: link is still not taken over.
        assertFalse(client().shouldOverrideUrlLoading(webView(), request("tel:123", "GET")));
        // A market: link is taken over and reported as a click.
        assertTrue(client().shouldOverrideUrlLoading(webView(), request("market://details?id=x", "GET")));
        // The older string overload takes over an http link too, but reports no second click.
        assertTrue(client().shouldOverrideUrlLoading(webView(), "http://ad.test/b"));
        assertEquals(List.of("loaded", "click market://details?id=x"), heard);
    }

    @Test
    public void bitmapIsLockedOnlyBetweenRenders() {
        loadPage("<html></html>");
        WebView webView = webView();
        // No bitmap can be locked before the page has been drawn.
        assertNull(resource.tryLockBitmap());
        Canvas screen = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        ((WebResource.WebResourceWebView) webView).onDraw(screen);
        ((WebResource.WebResourceWebView) webView).onDraw(screen);
        idle();
        // A finished render hides the WebView and reports bitmap 200x100 only once for two draws.
        assertEquals(View.INVISIBLE, webView.getVisibility());
        assertEquals(List.of("loaded", "bitmap 200x100"), heard);

        Bitmap bitmap = resource.tryLockBitmap();
        assertNotNull(bitmap);
        // A held bitmap cannot be locked a second time.
        assertNull(resource.tryLockBitmap());
        resource.unlockBitmap(true);
        // After unlocking with true the bitmap stays unavailable until the next draw, and the view
        // is shown again on the next looper pass.
        assertNull(resource.tryLockBitmap());
        idle();
        assertEquals(View.VISIBLE, webView.getVisibility());
        ((WebResource.WebResourceWebView) webView).onDraw(screen);
        idle();
        // The redraw reuses the same bitmap and reports no new bitmap event.
        assertSame(bitmap, resource.tryLockBitmap());
        assertEquals(List.of("loaded", "bitmap 200x100"), heard);
    }

    @Test
    public void resetAndDestroyClearTheOldLoad() {
        WebResource.setAltetoBridgeJavascript(BRIDGE);
        loadPage("<html></html>");
        bridge().boot();
        idle();
        List<String> second = new ArrayList<>();
        resource.loadContent("<html><head></head></html>", 400, 200, listener(second));
        // Loading with a new listener reports reset to the old one, and the bridge is still
        // injected.
        assertEquals("reset", heard.get(heard.size() - 1));
        assertTrue(shadowOf(webView()).getLastLoadDataWithBaseURL().data.contains(BRIDGE));
        client().onPageFinished(webView(), "about:blank");
        webView().evaluateJavascript("marker", null);
        bridge().boot();
        idle();
        // The boot guard starts over for the new page, so boot sends the ready script again.
        assertTrue(lastScript().contains("notifyReadyEvent"));

        WebView webView = webView();
        ShadowWebView shadow = shadowOf(webView);
        ((WebResource.WebResourceWebView) webView).onDraw(new Canvas());
        idle();
        Bitmap bitmap = resource.tryLockBitmap();
        // The registry holds the resource under id 7 until destroy.
        assertSame(resource, Resource.getInstance(7));
        resource.destroy();
        // Destroy sends the unload event, detaches and destroys the WebView, clears id 7, and
        // leaves a locked bitmap alone.
        assertEquals("window.gadsmebridge.notifyUnloadEvent();", shadow.getLastEvaluatedJavascript());
        assertNull(webView.getParent());
        assertTrue(shadow.wasDestroyCalled());
        assertNull(Resource.getInstance(7));
        assertFalse(bitmap.isRecycled());
        resource.unlockBitmap(false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Unlocking with false after destroy recycles the bitmap on a later looper pass.
        assertTrue(bitmap.isRecycled());

        resource.loadContent("<html></html>", 400, 200, listener(second));
        assertNull(webView());
        // A load after destroy makes no WebView and sends nothing to the listener beyond its
        // earlier events.
        assertEquals(List.of("loaded", "bitmap 200x100"), second);
    }
}
