/*
 * Exercises the game's web and video ad pieces in one Robolectric test on one activity. web()
 * loads an HTML ad into a WebResource and then acts out the WebView's and the page's side by hand:
 * it finishes the page, draws, boots the JavaScript bridge and reports an impression. It then
 * locks the bitmap and sends a click and an open command. companion() loads an image companion
 * from a local HTTP server and measures it, and video() plays one generated clip through both
 * VideoPlayer implementations. Idling the main looper after each acted-out step lets work that the
 * library posts run.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import alteto.support.Native;
import alteto.support.rewardedvideo.RewardedVideoCompanion;
import alteto.support.rewardedvideo.RewardedVideoCompanionTest;

import alteto.support.video.ExoPlayerAdapter;
import alteto.support.video.ExoPlayerAdapterTest;
import alteto.support.video.MediaPlayerAdapter;
import alteto.support.video.VideoPlayer;
import alteto.support.webview.WebResource;

import com.sun.net.httpserver.HttpServer;


import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The game's part for its web and video ads. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WebAdsExample {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void run() throws Exception {
        web();
        companion();
        video();
    }

    /** An HTML ad drawn into a bitmap, with the page's bridge booting and a click through. */
    private void web() {
        // The bridge script and the version, which is null until set, are both filled in before
        // the resource is built and its content loaded.
        WebResource.setAltetoBridgeJavascript("window.gadsmebridge = window.gadsmebridge || {};");
        Native.ALTETO_SDK_VERSION = "1.0";
        WebResource resource = new WebResource(1, activity, false, 512, 256, 0);
        resource.initBitmap(Bitmap.Config.ARGB_8888, 0);
        resource.loadContent("<html><head></head><body><a href='https://advertiser.test/'>Ad</a></body></html>",
                512, 256, new WebResource.Listener() {
            @Override public void onDestroyWebView() { System.out.println("web: webview destroyed"); }
            @Override public void onPageLoaded() { System.out.println("web: page loaded"); }
            @Override public void onError(String message, int code) { System.out.println("web: error " + code + " " + message); }
            @Override public void onWarning(String message) { System.out.println("web: warning " + message); }
            @Override public void onPageClick(String url) { System.out.println("web: click to " + url); }
            @Override public void onBitmapReady(Bitmap.Config config, int w, int h) { System.out.println("web: bitmap ready " + w + "x" + h); }
            @Override public void onImpression(String url) { System.out.println("web: impression " + url); }
            @Override public void onReset() { System.out.println("web: reset"); }
        });
        ViewGroup root = (ViewGroup) activity.getWindow().getDecorView().getRootView();
        // The WebView is taken as the decor view's last child, which the cast assumes loadContent
        // added.
        WebView webView = (WebView) root.getChildAt(root.getChildCount() - 1);
        // Prints the HTML as it was actually passed to loadDataWithBaseURL, including anything the
        // resource added to the markup.
        System.out.println("web: page sent to the WebView: " + shadowOf(webView).getLastLoadDataWithBaseURL().data);

        // What the WebView and the page do: finish loading, draw, boot the bridge, count an impression.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "about:blank");
        ((WebResource.WebResourceWebView) webView).onDraw(new Canvas());
        // The bridge object is fetched under the name it was registered with as a JavaScript
        // interface, so these calls act as the page's script would.
        WebResource.MraidBridge bridge =
                (WebResource.MraidBridge) shadowOf(webView).getJavascriptInterface("AltetoNativeBridgeAndroid");
        bridge.boot();
        bridge.impression("https://advertiser.test/impression");
        // Runs what boot and impression posted to the main thread before the evaluated script is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("web: script sent at boot: " + shadowOf(webView).getLastEvaluatedJavascript());
        // A successful lock is paired with an unlock; true tells the resource that the pixels were
        // copied.
        System.out.println("web: bitmap locked for the game: " + (resource.tryLockBitmap() != null));
        resource.unlockBitmap(true);

        // The player taps the ad; the page asks to open its landing page.
        resource.click(100, 100);
        // The argument is a JSON array of alternating keys and values, here a single url entry.
        bridge.runCommand("open", "[\"url\",\"https://advertiser.test/landing\"]");
        shadowOf(Looper.getMainLooper()).idle();
        resource.destroy();
    }

    /** An image companion served from this machine, then measured for a 600 px wide slot. */
    private void companion() throws Exception {
        // Serves a 300 by 250 PNG; the port is chosen by the server, so the URL is built from it.
        HttpServer server = RewardedVideoCompanionTest.servePng(300, 250);
        try {
            RewardedVideoCompanion companion = new RewardedVideoCompanion(activity,
                    "http://127.0.0.1:" + server.getAddress().getPort() + "/companion.png", null, 300, 250, false);
            companion.setListener(url -> System.out.println("companion: click, url " + url));
            companion.loadCompanion();
            ImageView view = (ImageView) companion.getChildAt(0);
            // The image arrives over the network, so the test waits for it before checking the
            // drawable.
            RewardedVideoCompanionTest.awaitImage(view);
            System.out.println("companion: image loaded " + (view.getDrawable() != null));
            // Width is fixed at 600 and height left open, so the height printed is whatever the
            // companion derives; keeping the 300:250 ratio would give 500.
            companion.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            System.out.println("companion: measured " + companion.getMeasuredWidth() + "x" + companion.getMeasuredHeight());
            companion.performClick();
            companion.destroy();
        } finally {
            // stop(0) shuts the server without waiting for open exchanges, and it runs even if
            // loading failed.
            server.stop(0);
        }
    }

    /** The same short file through each player. */
    private void video() throws Exception {
        File clip = ExoPlayerAdapterTest.writeWav(new File(activity.getCacheDir(), "clip.wav"), 500);
        // The device's media player knows this file as half a second long.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip.getPath()), new ShadowMediaPlayer.MediaInfo(500, 0));
        play("MediaPlayerAdapter", new MediaPlayerAdapter(), clip);
        play("ExoPlayerAdapter", new ExoPlayerAdapter(activity), clip);
    }

    private static void play(String name, VideoPlayer player, File clip) throws Exception {
        // A one-element array, since the completion lambda cannot assign to a local variable.
        boolean[] done = new boolean[1];
        player.setOnCompletionListener(() -> {
            System.out.println(name + ": completed");
            done[0] = true;
        });
        player.setDataSource(clip.getPath());
        // Playback starts only once preparation reports back.
        player.prepareAsync(new VideoPlayer.PrepareListener() {
            @Override public void onPrepared() {
                System.out.println(name + ": prepared, duration " + player.getDuration() + " ms");
                player.play();
            }
            @Override public void onError(String message, int type) { System.out.println(name + ": error " + type + " " + message); }
        });
        // Up to 2000 rounds of 10 ms looper time plus 2 ms of real sleep, which is at most 20 s of
        // main-looper time. The sleep gives any background threads a chance to run, and the loop
        // ends as soon as completion is seen.
        for (int i = 0; i < 2000 && !done[0]; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(2);
        }
        // Released whether or not completion arrived.
        player.release();
    }
}
