/*
 * Drives AdController under Robolectric with real views on the main looper. Banner, interstitial
 * and rewarded ads are loaded from hand-built AdResponse objects, then shown, clicked, closed and
 * destroyed. An AdListener records its callbacks in heard, and the desc's analytics sink records
 * event names with any error message and the bid id. Timers for video length and rewarded grants
 * run on simulated time through idle. The shown ad is found as the last child of the window's
 * decor view.
 */
package com.pritatra.marketplace.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.pritatra.marketplace.analytics.AnalyticsEvent;
import com.pritatra.marketplace.api.rendering.InterstitialView;
import com.pritatra.marketplace.factory.AdResponse;
import com.pritatra.marketplace.rendering.bidding.data.bid.BidResponse;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdControllerTest {
    /**
     * A minimal VAST with a 15 second linear duration; the video tests expect complete and reward
     * at 15 000 ms because of it.
     */
    private static final String VAST = "<VAST><Ad><InLine><Creatives><Creative><Linear>"
            + "<Duration>00:00:15</Duration></Linear></Creative></Creatives></InLine></Ad></VAST>";

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final List<String> analytics = new ArrayList<>();
    private final List<String> heard = new ArrayList<>();
    private final List<View> loadedViews = new ArrayList<>();
    private final AdController controller;

    /**
     * Each callback appends a fixed word so whole sequences compare as lists; onLoaded(View) also
     * keeps the view so the test can attach it later.
     */
    private final AdListener listener = new AdListener() {
        @Override public void onComplete() { heard.add("complete"); }
        @Override public void onReward() { heard.add("reward"); }
        @Override public void onDisplayed() { heard.add("displayed"); }
        @Override public void onLoaded() { heard.add("loaded"); }
        @Override public void onLoaded(View view) { loadedViews.add(view); heard.add("loaded view"); }
        @Override public void onClick() { heard.add("click"); }
        @Override public void onClose() { heard.add("close"); }
        @Override public void onClickClose() { heard.add("click close"); }
        @Override public void onFailed(String error) { heard.add("failed: " + error); }
    };

    public AdControllerTest() {
        AdControllerDesc desc = new AdControllerDesc();
        // Formats each event as its name, then ": " and error_message when present, then the bid
        // id, e.g. "ad_fail: No markup to show b3".
        desc.analytics = event -> analytics.add(event.name
                + (event.values.containsKey("error_message") ? ": " + event.values.get("error_message") : "")
                + " " + event.values.get("bid_id"));
        // HTML rewarded ads grant after 5000 ms; the rewarded test checks the edge at 4 999 and 5
        // 000 ms.
        desc.rewardedThresholdHTML = 5000;
        controller = new AdController(desc);
    }

    /** An ad as AdFactory hands it over; null markup gives a bid without "adm". */
    private static AdResponse ad(String bidId, String markup, boolean video) throws Exception {
        JSONObject bid = new JSONObject().put("id", bidId).put("price", 1.0);
        if (markup != null) bid.put("adm", markup);
        AdResponse ad = new AdResponse();
        ad.bidID = bidId;
        ad.isVideo = video;
        ad.bidResponse = new BidResponse(new JSONObject().put("id", "auction")
                .put("seatbid", new JSONArray().put(new JSONObject().put("bid", new JSONArray().put(bid)))));
        return ad;
    }

    /**
     * Advances the main looper clock by millis and runs the posted work that falls due; idle(0)
     * runs only work already due.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Returns null when the top decor child isn't an InterstitialView, which is how the tests see
     * that an ad has closed.
     */
    private InterstitialView shown() {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        View last = decor.getChildAt(decor.getChildCount() - 1);
        return last instanceof InterstitialView ? (InterstitialView) last : null;
    }

    /**
     * A Button child counts as the close button: "close" clicks every Button child, and any other
     * text clicks every non-Button child.
     */
    private void click(String text) {
        ViewGroup view = shown();
        for (int i = 0; i < view.getChildCount(); i++) {
            boolean isClose = view.getChildAt(i) instanceof Button;
            if (isClose == text.equals("close")) view.getChildAt(i).performClick();
        }
    }

    @Test
    public void bannersRotateAndReportEvents() throws Exception {
        controller.loadBanner(activity, ad("b1", "<html>one</html>", false), listener);
        // Loads deliver their result through the looper, so it must idle before onLoaded arrives.
        idle(0);
        controller.loadBanner(activity, ad("b2", "<html>two</html>", false), listener);
        idle(0);
        assertEquals(List.of("loaded view", "loaded view"), heard);
        assertEquals(List.of("ad_load b1", "ad_load b2"), analytics);
        View active = loadedViews.get(0);
        View next = loadedViews.get(1);
        assertTrue(active != next);

        FrameLayout content = activity.findViewById(android.R.id.content);
        content.addView(active);
        content.addView(next);
        // Attaching both views fires displayed and ad_impression for each in attach order; the
        // click is then reported against b1, the view clicked.
        active.performClick();
        assertEquals(List.of("displayed", "displayed", "click"), heard.subList(2, 5));
        assertEquals(List.of("ad_impression b1", "ad_impression b2", "ad_click b1"), analytics.subList(2, 5));

        // Each call removes one banner from its parent, oldest first, and the call after the last
        // returns false.
        assertTrue(controller.tryDestroyBanner());
        assertNull(active.getParent());
        assertNotNull(next.getParent());
        assertTrue(controller.tryDestroyBanner());
        assertNull(next.getParent());
        assertFalse(controller.tryDestroyBanner());

        heard.clear();
        analytics.clear();
        // A bid without adm fails with "No markup to show"; a null bidResponse fails with the bare
        // "ad_fail" message, both reported to the listener and analytics.
        controller.loadBanner(activity, ad("b3", null, false), listener);
        AdResponse noBid = ad("b4", null, false);
        noBid.bidResponse = null;
        controller.loadBanner(activity, noBid, listener);
        idle(0);
        assertEquals(List.of("failed: No markup to show", "failed: ad_fail"), heard);
        assertEquals(List.of("ad_fail: No markup to show b3", "ad_fail: ad_fail b4"), analytics);
    }

    @Test
    public void bannersLoadingTogetherEachGetTheirOwnView() throws Exception {
        List<View> first = new ArrayList<>();
        controller.loadBanner(activity, ad("b1", "one", false), new AdListener() {
            @Override public void onLoaded(View view) { first.add(view); }
        });
        controller.loadBanner(activity, ad("b2", "two", false), listener);
        idle(0);
        assertEquals("one", ((TextView) first.get(0)).getText().toString());
        assertEquals("two", ((TextView) loadedViews.get(0)).getText().toString());
    }

    @Test
    public void interstitialShowsVideoOrHtmlAndReportsEvents() throws Exception {
        controller.loadInterstitial(activity, ad("v", VAST, true), listener);
        idle(0);
        assertEquals(List.of("loaded"), heard);
        assertTrue(controller.tryShowInterstitial());
        assertNotNull(shown());
        click("ad");
        // The ad was clicked; 15 s of looper time reaches the VAST duration and brings complete.
        idle(15_000);
        // Closing reports "click close" before "close", and the view leaves the window.
        click("close");
        assertNull(shown());
        assertEquals(List.of("loaded", "displayed", "click", "complete", "click close", "close"), heard);
        assertEquals(List.of("ad_load v", "ad_impression v", "ad_click v", "ad_complete v"), analytics);
        // Destroy succeeds once, then fails, and a destroyed interstitial can't be shown.
        assertTrue(controller.tryDestroyInterstitial());
        assertFalse(controller.tryDestroyInterstitial());
        assertFalse(controller.tryShowInterstitial());

        heard.clear();
        controller.loadInterstitial(activity, ad("h", "<html>ad</html>", false), listener);
        idle(0);
        assertTrue(controller.tryShowInterstitial());
        // An HTML interstitial reports no complete, even after 60 s.
        idle(60_000);
        click("close");
        assertEquals(List.of("loaded", "displayed", "close"), heard);

        // A bid response the view can't read: no view is kept.
        AdResponse broken = ad("x", null, false);
        // A BidResponse built from an empty object leaves nothing to show, so the load keeps no
        // view and showing fails.
        broken.bidResponse = new BidResponse(new JSONObject());
        controller.loadInterstitial(activity, broken, listener);
        assertFalse(controller.tryShowInterstitial());
    }

    @Test
    public void rewardedGrantsAfterTimerUnlessClosedFirst() throws Exception {
        controller.loadRewarded(activity, ad("r", "<html>ad</html>", false), listener);
        idle(0);
        assertTrue(controller.tryShowRewarded());
        // At 4 999 ms nothing is granted; the next millisecond reaches the 5 000 ms threshold.
        idle(4_999);
        assertFalse(heard.contains("reward"));
        idle(1);
        click("close");
        assertEquals(List.of("loaded", "displayed", "reward", "close"), heard);
        assertTrue(analytics.contains("reward_granted r"));
        assertFalse(analytics.contains("ad_interrupted r"));

        // A new display clears the earlier grant; closing first interrupts it.
        heard.clear();
        // The rewarded view stays loaded after closing and shows again; the new display resets the
        // grant, and closing at 2 s logs ad_interrupted, so 10 more seconds bring no reward.
        assertTrue(controller.tryShowRewarded());
        idle(2_000);
        click("close");
        idle(10_000);
        assertEquals(List.of("displayed", "close"), heard);
        assertEquals("ad_interrupted r", analytics.get(analytics.size() - 1));

        // A video waits for its media duration.
        heard.clear();
        controller.loadRewarded(activity, ad("rv", VAST, true), listener);
        idle(0);
        assertTrue(controller.tryShowRewarded());
        // For video the threshold is the 15 000 ms VAST duration, not the 5 000 ms HTML threshold.
        idle(14_000);
        assertFalse(heard.contains("reward"));
        idle(1_000);
        assertTrue(heard.contains("reward"));
        assertSame(shown(), shown());
        // Destroying a rewarded ad while it shows removes it from the window.
        assertTrue(controller.tryDestroyRewarded());
        assertNull(shown());
    }
}
