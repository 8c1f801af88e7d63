/*
 * Tests the companion view under Robolectric in three cases. An HTML companion is shown in a
 * WebView, and an image companion is downloaded from a loopback HTTP server. Its measured size
 * follows the 300 by 250 original size, scaled by density, and any maximum size. Every companion
 * built by companion() reports clicks into the shared clicks list, so tests read click order
 * there.
 */
package alteto.support.rewardedvideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.View.MeasureSpec;
import android.webkit.WebView;
import android.widget.ImageView;

import alteto.support.webview.WebResourceTest;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics mode gives real bitmaps and PNG encoding, which servePng and the decoded
 * drawable's width check rely on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RewardedVideoCompanionTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * A null entry records a click that carried no URL.
     */
    private final List<String> clicks = new ArrayList<>();

    private RewardedVideoCompanion companion(String url, String tag, boolean html) {
        // The 300 and 250 arguments are the original size that measurement later scales by screen
        // density.
        RewardedVideoCompanion companion = new RewardedVideoCompanion(activity, url, tag, 300, 250, html);
        companion.setListener(clicks::add);
        return companion;
    }

    @Test
    public void htmlCompanionLoadsOnceAndHandsOnNavigations() {
        RewardedVideoCompanion inline = companion("https://ad.test/c.html", "<b>tag</b>", true);
        inline.loadCompanion();
        inline.loadCompanion();
        assertEquals(1, inline.getChildCount());
        WebView webView = (WebView) inline.getChildAt(0);
        // A non-empty tag is loaded as inline data instead of the URL.
        assertEquals("<b>tag</b>", shadowOf(webView).getLastLoadDataWithBaseURL().data);
        // Overriding returns true, so the WebView does not follow the link, and the URL goes to
        // the listener.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, WebResourceTest.request("https://ad.test/go", "GET")));
        assertEquals(List.of("https://ad.test/go"), clicks);

        // An empty tag makes the companion load the URL itself.
        RewardedVideoCompanion byUrl = companion("https://ad.test/c.html", "", true);
        byUrl.loadCompanion();
        assertEquals("https://ad.test/c.html", shadowOf((WebView) byUrl.getChildAt(0)).getLastLoadedUrl());
    }

    /** A loopback HTTP server that answers every request with a PNG of the given size. */
    public static HttpServer servePng(int width, int height) throws IOException {
        Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        image.eraseColor(0xffff8800);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, png);
        // Port 0 lets the system pick a free port, which callers read back through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The exact body length is sent so the client reads a fixed-length response.
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        server.start();
        return server;
    }

    /** Waits for the download thread, running what it posts to the main looper. */
    public static void awaitImage(ImageView view) throws InterruptedException {
        // At most 500 polls of 10 ms, about five seconds; on timeout it returns quietly and the
        // caller's assertion fails instead.
        for (int i = 0; i < 500 && view.getDrawable() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void imageCompanionDownloadsAndReportsClicks() throws Exception {
        HttpServer server = servePng(30, 25);
        try {
            // A null tag with html false selects the image path.
            RewardedVideoCompanion companion = companion(
                    "http://127.0.0.1:" + server.getAddress().getPort() + "/c.png", null, false);
            companion.loadCompanion();
            ImageView view = (ImageView) companion.getChildAt(0);
            awaitImage(view);
            // A width of 30 shows the served PNG was decoded into the view.
            assertEquals(30, view.getDrawable().getIntrinsicWidth());
            companion.performClick();
            assertEquals(1, clicks.size());
            // A click on an image companion reports null rather than a URL.
            assertNull(clicks.get(0));
            companion.loadCompanion();
            assertEquals(1, companion.getChildCount());
            companion.destroy();
        } finally {
            // stop(0) closes the server without waiting, and the finally block runs even when an
            // assertion fails.
            server.stop(0);
        }
    }

    /** Measures, and checks the size to within a pixel of truncation. */
    private static void assertMeasured(int width, int height, View view, int widthSpec, int heightSpec) {
        view.measure(widthSpec, heightSpec);
        assertEquals(width, view.getMeasuredWidth(), 1);
        assertEquals(height, view.getMeasuredHeight(), 1);
    }

    @Test
    public void measureKeepsAspectRatioWithinLimits() {
        float density = activity.getResources().getDisplayMetrics().density;
        RewardedVideoCompanion companion = companion(null, null, false);
        int w = Math.round(300 * density);
        int h = Math.round(250 * density);
        int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        // An exact width w with a free height gives height h from the 300:250 ratio.
        assertMeasured(w, h, companion, MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), unspecified);
        // An at-most width of 5w does not widen the view when the height is fixed at h; the width
        // follows the ratio back to w.
        assertMeasured(w, h, companion, MeasureSpec.makeMeasureSpec(5 * w, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
        // When both sides are exact, both are used and the ratio is ignored.
        assertMeasured(100, 100, companion, MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY));
        // Neither fixed: the original size.
        assertMeasured(w, h, companion, unspecified, unspecified);
        // Never past twice the original size.
        assertMeasured(2 * w, 2 * h, companion, MeasureSpec.makeMeasureSpec(10 * w, MeasureSpec.EXACTLY), unspecified);
        // A maximum height caps a fixed width, keeping the ratio; likewise a maximum width.
        companion.setMaxSize(0, h / 2);
        // Example at density 1: w is 300 and h is 250, so the 125 height limit turns the exact 300
        // width into 150; the zero width limit leaves width unconstrained.
        assertMeasured(w / 2, h / 2, companion, MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), unspecified);
        companion.setMaxSize(w / 2, 0);
        // The width limit w/2 now bounds the loose 4w by 4h specs, and the height follows the
        // ratio to h/2.
        assertMeasured(w / 2, h / 2, companion, MeasureSpec.makeMeasureSpec(4 * w, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(4 * h, MeasureSpec.AT_MOST));
    }
}
