/*
 * Checks that the Kwai loader and show listeners forward each SDK callback to the matching MAX
 * adapter listener method, and log each step through a string consumer. The MAX side is a dynamic
 * proxy. It records each called method's name in max and its arguments in lastArgs. Each test
 * drives Kwai callbacks, then reads max for the order of forwarded calls and lastArgs for the
 * converted error or reward. The log list collects what the listeners pass to log::add.
 */
package com.kwai.network.maxadapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.applovin.mediation.MaxReward;
import com.applovin.mediation.adapter.MaxAdapterError;
import com.applovin.mediation.adapter.listeners.MaxInterstitialAdapterListener;
import com.applovin.mediation.adapter.listeners.MaxRewardedAdapterListener;
import com.kwai.network.maxadapter.feature.Interstitial.KwaiInterstitialAdListener;
import com.kwai.network.maxadapter.feature.Interstitial.KwaiInterstitialAdLoaderListener;
import com.kwai.network.maxadapter.feature.reward.KwaiRewardAdListener;
import com.kwai.network.maxadapter.feature.reward.KwaiRewardAdLoaderListener;
import com.kwai.network.sdk.constant.KwaiError;
import com.kwai.network.sdk.loader.business.interstitial.data.KwaiInterstitialAd;
import com.kwai.network.sdk.loader.business.reward.data.KwaiRewardAd;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class MaxListenersTest {
    /**
     * Receives every message the listeners write through log::add; assertions index into it by
     * position, so any extra logging call shifts later indices.
     */
    private final List<String> log = new ArrayList<>();
    /** What MAX heard: each call's method name, and the last call's arguments. */
    private final List<String> max = new ArrayList<>();
    /**
     * Holds only the arguments of the most recent proxied call, so assertError and the reward
     * check must run straight after the call they inspect.
     */
    private Object[] lastArgs;

    /**
     * Builds a proxy for a listener interface whose every call is recorded by name and arguments
     * and answers null, which suits void callback methods.
     */
    @SuppressWarnings("unchecked")
    private <T> T maxListener(Class<T> type) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            max.add(method.getName());
            lastArgs = args;
            return null;
        });
    }

    @Test
    public void interstitialLoadAndShowReachMax() {
        MaxInterstitialAdapterListener listener = maxListener(MaxInterstitialAdapterListener.class);
        KwaiInterstitialAd ad = new KwaiInterstitialAd();
        // The one-element array lets the proxy handler, built before the loader exists, read the
        // loader's fields once the loader is assigned.
        KwaiInterstitialAdLoaderListener[] holder = new KwaiInterstitialAdLoaderListener[1];
        holder[0] = new KwaiInterstitialAdLoaderListener(log::add, (MaxInterstitialAdapterListener) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {MaxInterstitialAdapterListener.class}, (proxy, method, args) -> {
                    // The outcome is kept before MAX hears of it.
                    max.add(method.getName() + ":" + (holder[0].adResult != null) + ":" + (holder[0].mKwaiError != null));
                    lastArgs = args;
                    return null;
                }));
        KwaiInterstitialAdLoaderListener loader = holder[0];
        loader.onAdLoadStart("t1");
        // Starting a load only logs; MAX hears nothing until success or failure.
        assertTrue(max.isEmpty());
        assertEquals("KwaiInterstitialAd onAdLoadStart trackId = t1", log.get(0));
        loader.onAdLoadSuccess("t1", ad);
        assertSame(ad, loader.adResult);
        // Traced: on success adResult is set and mKwaiError is still null when MAX is called, so
        // the handler records "true:false".
        assertEquals("onInterstitialAdLoaded:true:false", max.get(0));
        loader.onAdLoadFailed("t2", new KwaiError(40, "no fill"));
        // The failure leaves the earlier adResult in place and sets mKwaiError before calling MAX,
        // hence "true:true".
        assertEquals("onInterstitialAdLoadFailed:true:true", max.get(1));
        assertError(40, "no fill");
        // Index 2 because the load start logged at 0 and the success at 1.
        assertEquals("KwaiInterstitialAd onAdLoadFailed trackId = t2 code = 40 msg = no fill", log.get(2));

        max.clear();
        KwaiInterstitialAdListener shown = new KwaiInterstitialAdListener(log::add, listener);
        shown.onAdShow();
        shown.onAdClick();
        shown.onAdPlayComplete();
        shown.onAdClose();
        // onAdPlayComplete has no MAX counterpart here, so four calls yield three entries.
        assertEquals(List.of("onInterstitialAdDisplayed", "onInterstitialAdClicked", "onInterstitialAdHidden"), max);
        shown.onAdShowFailed(new KwaiError(7, "expired"));
        assertEquals("onInterstitialAdDisplayFailed", max.get(3));
        assertError(7, "expired");
        // Only the prefix and the presence of the message are checked, not the exact text between
        // them.
        assertTrue(log.get(log.size() - 1).startsWith("onAdShowFailed code = 7 error message = "));
        assertTrue(log.get(log.size() - 1).contains("expired"));
    }

    @Test
    public void rewardedLoadShowAndReward() {
        MaxRewardedAdapterListener listener = maxListener(MaxRewardedAdapterListener.class);
        KwaiRewardAdLoaderListener loader = new KwaiRewardAdLoaderListener(log::add, listener);
        KwaiRewardAd ad = new KwaiRewardAd();
        loader.onAdLoadSuccess("t", ad);
        assertSame(ad, loader.adResult);
        loader.onAdLoadFailed("t", new KwaiError(3, "timeout"));
        assertEquals(List.of("onRewardedAdLoaded", "onRewardedAdLoadFailed"), max);
        assertError(3, "timeout");
        assertTrue(log.get(0).startsWith("KwaiRewardAd onAdLoadSuccess"));

        max.clear();
        // The reward is read through the supplier when onRewardEarned fires, not at construction;
        // the array lets the test swap it in between.
        MaxReward[] current = {reward(5)};
        KwaiRewardAdListener shown = new KwaiRewardAdListener(log::add, () -> current[0], listener);
        shown.onAdShow();
        shown.onAdClick();
        shown.onAdPlayComplete();
        current[0] = reward(10);
        shown.onRewardEarned();
        // Traced: the supplier held reward(5) when the listener was built but reward(10) when the
        // reward was earned, and MAX received 10.
        assertEquals(10, ((MaxReward) lastArgs[0]).getAmount());
        shown.onAdClose();
        shown.onAdShowFailed(new KwaiError(9, "bad"));
        // As with interstitials, onAdPlayComplete forwards nothing, so five MAX calls remain.
        assertEquals(List.of("onRewardedAdDisplayed", "onRewardedAdClicked", "onUserRewarded",
                "onRewardedAdHidden", "onRewardedAdDisplayFailed"), max);
        assertError(9, "bad");

        // Without a supplier the reward is null; without MAX the events are only logged.
        new KwaiRewardAdListener(log::add, null, listener).onRewardEarned();
        assertNull(lastArgs[0]);
        max.clear();
        int logged = log.size();
        // With a null MAX listener every callback still logs once: five calls add five log lines,
        // and max stays empty.
        KwaiRewardAdListener alone = new KwaiRewardAdListener(log::add, null, null);
        alone.onAdShow();
        alone.onAdClick();
        alone.onRewardEarned();
        alone.onAdShowFailed(new KwaiError(1, "x"));
        alone.onAdClose();
        assertTrue(max.isEmpty());
        assertEquals(logged + 5, log.size());
    }

    /**
     * Reads the first argument of the last proxied call as the MaxAdapterError and compares its
     * code and message with the Kwai error's.
     */
    private void assertError(int code, String message) {
        MaxAdapterError error = (MaxAdapterError) lastArgs[0];
        assertEquals(code, error.getCode());
        assertEquals(message, error.getMessage());
    }

    /**
     * An anonymous MaxReward with a fixed label and the given amount, enough for the amount check.
     */
    private static MaxReward reward(int amount) {
        return new MaxReward() {
            @Override public String getLabel() { return "coins"; }
            @Override public int getAmount() { return amount; }
        };
    }
}
