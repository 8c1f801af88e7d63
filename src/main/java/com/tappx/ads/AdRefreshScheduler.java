/*
 * Drives periodic ad reloads for one configured ad unit. Visibility changes start or stop a
 * delayed task on the shared Handler, scheduleRefresh posts that task, and requestAd builds a
 * request from the config and hands it to the network engine with listeners wrapping a
 * RefreshCallback. The loading flag stops a second request from starting while one is outstanding,
 * and the token is sent with the next request only. matchesRequest tests whether a request's type,
 * unit, size and endpoint describe the same ad as this scheduler's config.
 */
package com.tappx.ads;

import android.os.Handler;
import android.os.SystemClock;

import com.tappx.sdk.android.AdFormat;
import com.tappx.sdk.android.AdRequest;
import com.tappx.sdk.android.TappxBanner;

import java.util.Objects;

public final class AdRefreshScheduler {

    public final AdConfig config;
    public final AdEngineFactory engine;
    public final RandomSource randomSource;
    public final EventTracker eventTracker;
    public final Handler handler;

    public AdRefreshListener callback;
    public String token;
    /**
     * This single task instance lets scheduleRefresh and updateVisibility cancel any pending run
     * with removeCallbacks, before posting a new run or when the view is hidden.
     */
    public final ExpiryCheckTask refreshTask = new ExpiryCheckTask(this);
    public long nextRefreshTime;
    public int failCount = 0;
    public boolean loading;
    public boolean active = true;
    public boolean enabled = true;

    public AdRefreshScheduler(AdConfig config, AdEngineFactory engine, RandomSource randomSource, EventTracker eventTracker, Handler handler) {
        this.config = config;
        this.engine = engine;
        this.randomSource = randomSource;
        this.eventTracker = eventTracker;
        this.handler = handler;
    }

    /**
     * Only a change of visibility acts: hiding cancels the pending task, and showing picks a
     * random delay between min and max inclusive and schedules it.
     */
    public final void updateVisibility(VisibilityState state) {
        if (state.visible == active) {
            return;
        }
        if (!state.visible) {
            if (active) {
                active = false;
                handler.removeCallbacks(refreshTask);
            }
            return;
        }
        if (!state.visible || active) {
            return;
        }
        active = true;
        // Override bounds replace the default ones whenever an override is present.
        long min = state.override != null ? state.overrideMin : state.minDelay;
        long max = state.override != null ? (long) state.overrideMax : (long) state.maxDelay;
        // A non-positive max leaves the scheduler marked active but with nothing scheduled.
        if (max <= 0L) {
            return;
        }
        // Example: min 1000 and max 3000 give range 2001, so nextInt yields 0 to 2000 and the
        // delay falls between 1000 and 3000.
        int range = (int) (max - min + 1L);
        long delay = min + randomSource.random.nextInt(range);
        scheduleRefresh(delay);
    }

    /**
     * Returns at once while a request is still loading; the flag is set before the send, so
     * re-entrant calls are dropped.
     */
    public final void requestAd() {
        if (loading) {
            return;
        }
        loading = true;

        // A missing request in the config is replaced by an empty AdRequest.
        AdRequest adRequest = config.request != null ? config.request : new AdRequest();
        String adUnitId = config.adUnit;
        AdFormat format = config.format;
        RefreshCallback internalCallback = new RefreshCallback(this);

        // Banner formats and any unlisted format keep type 1, interstitial is 2 and rewarded is 3,
        // the same codes matchesRequest checks.
        int adType = 1;
        switch (format) {
            case INTERSTITIAL:
                adType = 2;
                break;
            case REWARDED:
                adType = 3;
                break;
            case BANNER_50:
            case BANNER_90:
            case MRECT:
                break;
            default:
                break;
        }

        // The size is written as width x height from the SDK sizes, for example 320x50;
        // full-screen formats send no size.
        String bannerSize;
        switch (format) {
            case BANNER_50:
                bannerSize = TappxBanner.AdSize.BANNER_320x50.getWidth() + "x" + TappxBanner.AdSize.BANNER_320x50.getHeight();
                break;
            case BANNER_90:
                bannerSize = TappxBanner.AdSize.BANNER_728x90.getWidth() + "x" + TappxBanner.AdSize.BANNER_728x90.getHeight();
                break;
            case MRECT:
                bannerSize = TappxBanner.AdSize.BANNER_300x250.getWidth() + "x" + TappxBanner.AdSize.BANNER_300x250.getHeight();
                break;
            default:
                bannerSize = null;
                break;
        }

        AdRequestData requestData = AdRequestFactory.create(adType, adRequest, adUnitId, bannerSize);
        requestData.mode = 2;
        requestData.token = token;

        NetworkEngine networkEngine = engine.networkEngine;
        ((RequestSender) networkEngine).send(
                requestData,
                new RefreshSuccessListener(internalCallback),
                new RefreshErrorListener(internalCallback)
        );

        // The token is used for one request only and is cleared after sending.
        token = null;
    }

    /**
     * Returns true only when the unit id matches, the type and size fit the configured format and
     * the endpoints are equal; BANNER_50 and BANNER_90 also accept a null size, while MRECT needs
     * its exact size.
     */
    public final boolean matchesRequest(int adType, AdRequest adRequest, String adUnitId, String bannerSize) {
        if (!config.adUnit.equals(adUnitId)) {
            return false;
        }

        boolean formatMatches;
        switch (config.format) {
            case BANNER_50:
                String s50 = TappxBanner.AdSize.BANNER_320x50.getWidth() + "x" + TappxBanner.AdSize.BANNER_320x50.getHeight();
                formatMatches = (adType == 1 && (bannerSize == null || s50.equals(bannerSize)));
                break;
            case BANNER_90:
                String s90 = TappxBanner.AdSize.BANNER_728x90.getWidth() + "x" + TappxBanner.AdSize.BANNER_728x90.getHeight();
                formatMatches = (adType == 1 && (bannerSize == null || s90.equals(bannerSize)));
                break;
            case MRECT:
                String sM = TappxBanner.AdSize.BANNER_300x250.getWidth() + "x" + TappxBanner.AdSize.BANNER_300x250.getHeight();
                formatMatches = (adType == 1 && sM.equals(bannerSize));
                break;
            case INTERSTITIAL:
                formatMatches = (adType == 2);
                break;
            case REWARDED:
                formatMatches = (adType == 3);
                break;
            default:
                return false;
        }
        if (!formatMatches) {
            return false;
        }

        AdRequest configRequest = config.request;
        // A config without a request counts as a null endpoint, which Objects.equals matches only
        // against a null endpoint on the other side.
        return Objects.equals(configRequest != null ? configRequest.getEndpoint() : null, adRequest.getEndpoint());
    }

    public final void scheduleRefresh(long delayMs) {
        // Delays under 100 ms are raised to 100, so a delay of 40 runs after 100 ms.
        if (delayMs < 100) {
            delayMs = 100;
        }
        // elapsedRealtime keeps counting through deep sleep and ignores wall-clock changes, so the
        // stored deadline stays comparable.
        nextRefreshTime = SystemClock.elapsedRealtime() + delayMs;
        // Removing the task first keeps at most one pending run of it.
        handler.removeCallbacks(refreshTask);
        handler.postDelayed(refreshTask, delayMs);
    }
}
