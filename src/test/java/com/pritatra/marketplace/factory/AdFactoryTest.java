/*
 * Exercises AdFactory end to end against a bidder steered through system properties.
 * marketplace.bidder.price.<type> sets the display or video bid price, or "none" for no bid;
 * marketplace.bidder.delay.<type> delays that answer in milliseconds. Each fetch waits up to five
 * seconds for the listener and yields the AdResponse or "fail: " with the message. Analytics
 * events go into a synchronized list and are polled by name, since they may come after the
 * callback. The tests cover the imp JSON, the CPM floor, caching of refused or losing bids,
 * eviction for capacity, expiry and opt-out, and the HTML-or-video choice for full-screen formats.
 */
package com.pritatra.marketplace.factory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.pritatra.marketplace.analytics.AnalyticsEvent;
import com.pritatra.marketplace.api.data.AdFormat;
import com.pritatra.marketplace.api.data.Position;
import com.pritatra.marketplace.configuration.AdUnitConfiguration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdFactoryTest {
    /**
     * Synchronized because events may be added from other threads while named iterates the list
     * under the same lock.
     */
    private final List<AnalyticsEvent> events = Collections.synchronizedList(new ArrayList<>());
    private final AdFactoryDesc desc = new AdFactoryDesc();
    private final AdFactory factory;

    public AdFactoryTest() {
        desc.analytics = events::add;
        // A limit of two is what makes three refused banners evict one in the cache test.
        desc.cacheLimit = 2;
        // The timeout test later lowers this to 800 ms through the same desc, which the factory
        // keeps reading.
        desc.fetchTimeout = 2000;
        desc.partnerName = "partner";
        desc.partnerVersion = "1.2";
        // Used when the imp has no exp: the own-imp check expects expiry at least 60 000 ms ahead.
        desc.expirationBanner = 60;
        // Milliseconds here, whole seconds in the imp: 15500 shows up as maxduration 15, and the
        // rewarded 30000 as 30.
        desc.interstitialVideoDurationMax = 15500;
        desc.rewardedVideoDurationMax = 30000;
        factory = new AdFactory(desc);
    }

    @After
    public void clearBidder() {
        for (String type : new String[] {"display", "video"}) {
            System.clearProperty("marketplace.bidder.price." + type);
            System.clearProperty("marketplace.bidder.delay." + type);
        }
    }

    private static void bid(String type, String price) {
        System.setProperty("marketplace.bidder.price." + type, price);
    }

    private static AdRequest request(int width, int height, double cpm) {
        AdRequest request = new AdRequest();
        request.ID = "unit";
        request.width = width;
        request.height = height;
        request.CPM = cpm;
        return request;
    }

    /** What the listener heard: the response, or "fail: " and the message. */
    private Object fetch(AdType type, AdRequest request) throws InterruptedException {
        BlockingQueue<Object> result = new LinkedBlockingQueue<>();
        AdRequestListener listener = new AdRequestListener() {
            @Override public void onAdFetchSuccess(AdResponse response) { result.add(response); }
            @Override public void onAdFetchFail(String error) { result.add("fail: " + error); }
        };
        if (type == AdType.BANNER) factory.fetchBanner(request, listener);
        else if (type == AdType.INTERSTITIAL) factory.fetchInterstitial(request, listener);
        else factory.fetchRewarded(request, listener);
        Object answer = result.poll(5, TimeUnit.SECONDS);
        assertNotNull(answer);
        return answer;
    }

    /** The events of that name, once at least count of them have come (they follow the callbacks). */
    private List<AnalyticsEvent> named(String name, int count) throws InterruptedException {
        // Polls up to 100 times at 20 ms, about two seconds, then returns whatever has come,
        // leaving a short list to fail in the caller.
        for (int i = 0; i < 100 && named(name).size() < count; i++) Thread.sleep(20);
        return named(name);
    }

    private List<AnalyticsEvent> named(String name) {
        List<AnalyticsEvent> found = new ArrayList<>();
        // Iterating a synchronizedList needs a lock on the list itself.
        synchronized (events) {
            for (AnalyticsEvent event : events) if (event.name.equals(name)) found.add(event);
        }
        return found;
    }

    @Test
    public void fetchBannerBidsAndCachesUnderpricedBids() throws Exception {
        long before = System.currentTimeMillis();
        // No price property is set yet; the bid comes back at a CPM of 1.5, the request's floor.
        AdResponse ad = (AdResponse) fetch(AdType.BANNER, request(320, 50, 1.5));
        JSONObject imp = new JSONObject(ad.adConfig.getImpOrtbConfig());
        // Every @@ placeholder is replaced: id by the config id, bidfloor by the request CPM, and
        // the banner size by the request size.
        assertFalse(ad.adConfig.getImpOrtbConfig().contains("@@"));
        assertEquals(ad.adConfig.getConfigId(), imp.getString("id"));
        assertEquals("partner", imp.getString("displaymanager"));
        assertEquals("1.2", imp.getString("displaymanagerver"));
        assertEquals("anzu_display_portrait_mobile", imp.getString("tagid"));
        assertEquals("anzu_display_portrait_mobile", imp.getJSONObject("ext").getString("gpid"));
        assertEquals(1.5, imp.getDouble("bidfloor"), 0);
        assertEquals(320, imp.getJSONObject("banner").getInt("w"));
        assertEquals(50, imp.getJSONObject("banner").getInt("h"));
        assertEquals(1.5, ad.responseCPM, 0);
        assertEquals(ad.bidResponse.getId(), ad.auctionID);
        assertFalse(ad.bidID.isEmpty());
        assertEquals("creative-display", ad.creativeID);
        assertEquals(AdType.BANNER, ad.adType);
        assertEquals(AdFormat.BANNER, ad.adConfig.getAdFormat());
        assertEquals(320, ad.requestWidth);
        // The bid's own exp, 30 s.
        assertTrue(ad.expiresAtMs >= before + 30_000 && ad.expiresAtMs <= System.currentTimeMillis() + 30_000);
        AnalyticsEvent requested = named("ad_fetch_request").get(0);
        assertEquals("unit", requested.values.get("ad_unit_id"));
        assertEquals("html", requested.values.get("ad_request_creative_type"));
        // The request and complete events share ad_request_id, which ties both to one fetch.
        assertEquals(requested.values.get("ad_request_id"), named("ad_fetch_complete", 1).get(0).values.get("ad_request_id"));

        // Below the CPM: refused, cached, and served by the next fetch without a bid request.
        bid("display", "1.0");
        // A 1.0 bid under the 1.5 floor fails the fetch, yet the next fetch serves it from the
        // cache without a second ad_fetch_request, so the count stays 2.
        assertEquals("fail: CPM Price too low.", fetch(AdType.BANNER, request(320, 50, 1.5)));
        AdResponse cached = (AdResponse) fetch(AdType.BANNER, request(320, 50, 1.5));
        assertEquals(1.0, cached.responseCPM, 0);
        assertEquals(2, named("ad_fetch_request").size());

        // The desc's own imp, without exp: the banner default applies.
        desc.impBannerHTML = "{\"id\":\"@@SDK_GENERATED_IMP_ID@@\",\"bidfloor\":\"@@APPLOVIN_CPM@@\","
                + "\"banner\":{\"w\":\"@@AD_WIDTH@@\",\"h\":\"@@AD_HEIGHT@@\"}}";
        bid("display", "2.0");
        before = System.currentTimeMillis();
        AdResponse own = (AdResponse) fetch(AdType.BANNER, request(300, 250, 1.5));
        // The template quotes its placeholders, so bidfloor 1.5 and the 300 by 250 size come out
        // as strings.
        assertEquals("{\"id\":\"" + own.adConfig.getConfigId() + "\",\"bidfloor\":\"1.5\",\"banner\":{\"w\":\"300\",\"h\":\"250\"}}",
                own.adConfig.getImpOrtbConfig());
        assertTrue(own.expiresAtMs >= before + 60_000);

        bid("display", "none");
        // "none" means no bid, reported as "AdException: No bid" to the listener and as the
        // error_message of ad_fetch_fail.
        assertEquals("fail: AdException: No bid", fetch(AdType.BANNER, request(320, 50, 1.5)));
        AnalyticsEvent failed = named("ad_fetch_fail", 1).get(0);
        assertEquals("AdException: No bid", failed.values.get("error_message"));
        assertEquals("unit", failed.values.get("ad_unit_id"));
    }

    @Test
    public void fetchInterstitialTakesHigherCpmAndCachesRunnerUp() throws Exception {
        bid("display", "2.0");
        bid("video", "3.0");
        // Both types bid: video at 3.0 beats display at 2.0, so the winner is a VAST ad.
        AdResponse winner = (AdResponse) fetch(AdType.INTERSTITIAL, request(480, 320, 1.0));
        assertTrue(winner.isVideo);
        assertEquals(3.0, winner.responseCPM, 0);
        assertEquals(AdFormat.VAST, winner.adConfig.getAdFormat());
        JSONObject video = new JSONObject(winner.adConfig.getImpOrtbConfig()).getJSONObject("video");
        assertEquals(15, video.getInt("maxduration"));
        assertEquals("anzu_video_portrait_mobile", new JSONObject(winner.adConfig.getImpOrtbConfig()).getString("tagid"));

        // The pause gives the losing 2.0 HTML bid time to enter the cache; the next fetch is
        // served from there.
        Thread.sleep(200);
        AdResponse runnerUp = (AdResponse) fetch(AdType.INTERSTITIAL, request(480, 320, 1.0));
        assertFalse(runnerUp.isVideo);
        assertEquals(AdFormat.INTERSTITIAL, runnerUp.adConfig.getAdFormat());
        assertEquals(2.0, runnerUp.responseCPM, 0);

        bid("display", "none");
        bid("video", "none");
        // With the cache empty and no bids, interstitials fail with "no valid bid".
        assertEquals("fail: no valid bid", fetch(AdType.INTERSTITIAL, request(480, 320, 1.0)));

        // After the timeout the HTML bid that arrived wins; the late video is not cached.
        desc.fetchTimeout = 800;
        bid("display", "2.0");
        bid("video", "5.0");
        System.setProperty("marketplace.bidder.delay.video", "2000");
        // With an 800 ms timeout and the video delayed 2000 ms, the 2.0 display bid wins alone.
        AdResponse early = (AdResponse) fetch(AdType.INTERSTITIAL, request(480, 320, 1.0));
        assertFalse(early.isVideo);
        Thread.sleep(1500);
        bid("display", "none");
        bid("video", "none");
        // The 1500 ms sleep lets the video answer arrive late; the fetch still finds nothing,
        // showing that the late 5.0 bid was not cached.
        assertEquals("fail: no valid bid", fetch(AdType.INTERSTITIAL, request(480, 320, 1.0)));
    }

    @Test
    public void fetchRewardedConfiguresVideoPlayback() throws Exception {
        bid("display", "1.0");
        bid("video", "4.0");
        // Video at 4.0 beats display at 1.0; its config gets a top-right close button, sound on
        // with a visible sound button, and a skip delay and maximum of 30 from
        // rewardedVideoDurationMax.
        AdResponse video = (AdResponse) fetch(AdType.REWARDED, request(480, 320, 1.0));
        assertEquals(AdType.REWARDED, video.adType);
        AdUnitConfiguration config = video.adConfig;
        assertTrue(video.isVideo);
        assertEquals(Position.TOP_RIGHT, config.getCloseButtonPosition());
        assertFalse(config.isMuted());
        assertTrue(config.isSoundButtonVisible());
        assertEquals(30, config.getSkipDelay());
        assertEquals(30, config.getMaxVideoDuration());
        JSONObject imp = new JSONObject(config.getImpOrtbConfig());
        // rwdd 1 marks the imp as rewarded.
        assertEquals(1, imp.getInt("rwdd"));
        assertEquals(30, imp.getJSONObject("video").getInt("maxduration"));

        Thread.sleep(200);
        // The cached HTML runner-up keeps the top-right close button but gets no skip delay.
        AdResponse html = (AdResponse) fetch(AdType.REWARDED, request(480, 320, 1.0));
        assertFalse(html.isVideo);
        assertEquals(Position.TOP_RIGHT, html.adConfig.getCloseButtonPosition());
        assertEquals(0, html.adConfig.getSkipDelay());
    }

    @Test
    public void cacheExpiresEvictsAndServesBestOnce() throws Exception {
        // Capacity: three underpriced banners, requested together, in a cache of two; the lowest
        // CPM goes.
        List<BlockingQueue<Object>> answers = new ArrayList<>();
        // Each row gives price, width, height and delay in ms; delays of 500, 800 and 1100 ms make
        // the answers arrive in request order, all below the 1.0 floor.
        Object[][] bids = {{"0.5", 320, 50, "500"}, {"0.7", 300, 250, "800"}, {"0.6", 320, 50, "1100"}};
        for (Object[] b : bids) {
            bid("display", (String) b[0]);
            // The answers come in request order.
            System.setProperty("marketplace.bidder.delay.display", (String) b[3]);
            BlockingQueue<Object> answer = new LinkedBlockingQueue<>();
            answers.add(answer);
            factory.fetchBanner(request((Integer) b[1], (Integer) b[2], 1.0), new AdRequestListener() {
                @Override public void onAdFetchSuccess(AdResponse response) { answer.add(response); }
                @Override public void onAdFetchFail(String error) { answer.add(error); }
            });
        }
        for (BlockingQueue<Object> answer : answers) {
            assertEquals("CPM Price too low.", answer.poll(5, TimeUnit.SECONDS));
        }
        System.clearProperty("marketplace.bidder.delay.display");
        List<AnalyticsEvent> removed = named("ad_cache_removed");
        // Three refused bids in a cache of two evict one, the 0.5, with reason capacity_limit,
        // leaving 0.6 and 0.7.
        assertEquals(1, removed.size());
        assertEquals("capacity_limit", removed.get(0).values.get("cache_eviction_reason"));

        // The exact size first, then the best of any size, each once.
        assertEquals(0.6, ((AdResponse) fetch(AdType.BANNER, request(320, 50, 1.0))).responseCPM, 0);
        assertEquals(0.7, ((AdResponse) fetch(AdType.BANNER, request(320, 50, 1.0))).responseCPM, 0);
        bid("display", "none");
        assertTrue(fetch(AdType.BANNER, request(320, 50, 1.0)) instanceof String);

        // Expired entries leave the cache.
        desc.impBannerHTML = "{\"id\":\"@@SDK_GENERATED_IMP_ID@@\",\"banner\":{\"w\":1,\"h\":1}}";
        // With expirationBanner 0 and an imp without exp, the refused 0.1 bid expires at once, so
        // the next fetch evicts it and logs the second removal with reason expired.
        desc.expirationBanner = 0;
        bid("display", "0.1");
        fetch(AdType.BANNER, request(320, 50, 1.0));
        bid("display", "none");
        assertTrue(fetch(AdType.BANNER, request(320, 50, 1.0)) instanceof String);
        assertEquals("expired", named("ad_cache_removed").get(1).values.get("cache_eviction_reason"));

        // Opting out empties every cache.
        desc.impBannerHTML = null;
        bid("display", "0.5");
        // One 0.5 banner is cached, and the interstitial and rewarded fetches each win with video
        // and cache their 2.0 HTML runner-up; opting out removes those three, making five removals
        // in all.
        fetch(AdType.BANNER, request(320, 50, 1.0));
        bid("display", "2.0");
        bid("video", "3.0");
        fetch(AdType.INTERSTITIAL, request(480, 320, 1.0));
        fetch(AdType.REWARDED, request(480, 320, 1.0));
        Thread.sleep(200);
        factory.clearCacheOnOptOut();
        List<AnalyticsEvent> cleared = named("ad_cache_removed");
        assertEquals(5, cleared.size());
        for (AnalyticsEvent event : cleared.subList(2, 5)) {
            assertEquals("consent_changed", event.values.get("cache_eviction_reason"));
        }
        bid("display", "none");
        bid("video", "none");
        // With no bids, the interstitial fetch fails, which shows its cache was emptied.
        assertTrue(fetch(AdType.INTERSTITIAL, request(480, 320, 1.0)) instanceof String);
    }
}
