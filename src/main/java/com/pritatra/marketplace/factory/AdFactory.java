/*
 * Fetches banner, interstitial and rewarded ads through a bid loader and keeps the ones it does
 * not serve in a small cache for each ad type. Each public fetch first tries to serve from that
 * type's cache. On a miss, actualAdFetch fills an impression template, starts the bid load, and
 * turns the bid into an AdResponse for the caller's listener. Interstitial and rewarded fetches
 * each start one video and one HTML request and let a polling thread pick the higher-CPM result.
 * Every request, completion, failure and cache removal is queued as an analytics event with the
 * configured analytics object.
 */
package com.pritatra.marketplace.factory;

import com.pritatra.marketplace.analytics.AnalyticsEvent;
import com.pritatra.marketplace.api.data.AdFormat;
import com.pritatra.marketplace.api.data.Position;
import com.pritatra.marketplace.api.exceptions.AdException;
import com.pritatra.marketplace.configuration.AdUnitConfiguration;
import com.pritatra.marketplace.rendering.bidding.data.bid.BidResponse;
import com.pritatra.marketplace.rendering.bidding.listeners.BidRequesterListener;
import com.pritatra.marketplace.rendering.bidding.loader.BidLoader;
import com.pritatra.marketplace.templates.TemplateResolver;
import com.pritatra.marketplace.utils.Device;
import com.pritatra.marketplace.utils.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Cache lists are plain ArrayLists. Every read or write of a list happens inside a synchronized
 * block on that same list, so concurrent fetch callbacks and competition threads do not corrupt
 * it.
 */
public class AdFactory {

    /**
     * Configuration read by every fetch: impression overrides, expirations, video durations, cache
     * limit, fetch timeout, partner name and version, and the analytics queue.
     */
    private final AdFactoryDesc _params;

    /**
     * Ads held back for later requests of the same type. Each list is also the monitor that guards
     * it.
     */
    private final List<AdResponse> _cachedBannerAds = new ArrayList<>();
    private final List<AdResponse> _cachedInterstitialAds = new ArrayList<>();
    private final List<AdResponse> _cachedRewardedAds = new ArrayList<>();

    public AdFactory(AdFactoryDesc params) {
        this._params = params;
    }

    /**
     * Builds a one-off ad unit configuration from the request and loads a bid. The listener gets
     * exactly one callback per bid outcome: success if the bid price meets the request CPM,
     * otherwise a failure. The underpriced ad is still cached.
     */
    private void actualAdFetch(ManagedAdRequest request, final AdRequestListener listener) {
        final AdType adType = request.adType;
        final boolean isVideo = request.creativeType == CreativeType.VIDEO;
        // This random id is used three ways: as the config id, as the impression id placeholder,
        // and as ad_request_id in both the request event and the completion event, so those events
        // can be joined.
        final String reservedId = UUID.randomUUID().toString();
        final AdUnitConfiguration adUnitConfig = new AdUnitConfiguration();
        adUnitConfig.setConfigId(reservedId);
        final String adFormatStr;
        final int videoDurationMin;
        final int videoDurationMax;
        final List<AdResponse> cacheList;
        final AdFormat adFormat;
        final String impFromParams;
        final String impFromResources;
        final int expiration;
        // Each ad type picks its video duration bounds, cache list, ad format, template candidates
        // and fallback expiration. Any type not listed leaves all of them null or zero.
        switch (adType) {
            case BANNER:
                videoDurationMin = 0;
                videoDurationMax = 0;
                cacheList = _cachedBannerAds;
                adFormat = AdFormat.BANNER;
                // A non-empty impression template from the configuration replaces the built-in one
                // that follows.
                impFromParams = _params.impBannerHTML;
                impFromResources = "{\"id\":\"@@SDK_GENERATED_IMP_ID@@\",\"displaymanager\":\"@@L1_DISPLAY_MANAGER@@\",\"displaymanagerver\":\"@@L1_DISPLAY_MANAGER_VERSION@@\",\"metric\":[{\"type\":\"measurability\",\"value\":1.0,\"vendor\":\"doubleverify.com\"},{\"type\":\"measurability\",\"value\":1.0,\"vendor\":\"integralads.com\"}],\"tagid\":\"anzu_@@MEDIA_TYPE@@_@@ORIENTATION@@_mobile\",\"bidfloor\":\"@@APPLOVIN_CPM@@\",\"bidfloorcur\":\"USD\",\"instl\":0,\"rwdd\":0,\"clickbrowser\":0,\"secure\":1,\"exp\":30,\"banner\":{\"w\":\"@@AD_WIDTH@@\",\"h\":\"@@AD_HEIGHT@@\",\"btype\":[4],\"battr\":[3,4,6,7,8,9,10,14,17],\"pos\":1,\"topframe\":1,\"mimes\":[\"text/html\",\"image/png\",\"image/jpeg\",\"image/gif\",\"application/javascript\",\"text/javascript\"],\"api\":[3,5,6,7]},\"ext\":{\"gpid\":\"anzu_@@MEDIA_TYPE@@_@@ORIENTATION@@_mobile\"}}";
                expiration = _params.expirationBanner;
                break;
            case INTERSTITIAL:
                // The configured durations are divided by 1000 before going into the template, so
                // 15000 becomes 15 and 999 becomes 0 through integer division.
                videoDurationMin = _params.interstitialVideoDurationMin / 1000;
                videoDurationMax = _params.interstitialVideoDurationMax / 1000;
                cacheList = _cachedInterstitialAds;
                // Interstitial and rewarded video use the VAST format, while their HTML variants
                // use the interstitial format.
                adFormat = isVideo ? AdFormat.VAST : AdFormat.INTERSTITIAL;
                impFromParams = isVideo ? _params.impInterstitialVideo : _params.impInterstitialHTML;
                impFromResources = isVideo
                        ? "{\"id\":\"@@SDK_GENERATED_IMP_ID@@\",\"metric\":[{\"type\":\"measurability\",\"value\":1.0,\"vendor\":\"doubleverify.com\"},{\"type\":\"measurability\",\"value\":1.0,\"vendor\":\"integralads.com\"}],\"video\":{\"w\":\"@@AD_WIDTH@@\",\"h\":\"@@AD_HEIGHT@@\",\"mimes\":[\"video/3gp2\",\"video/3gp4\",\"video/3gpp4\",\"video/mov\",\"video/mp4\",\"video/m4v\",\"application/vnd.apple.mpegurl\",\"application/x-mpegURL\"],\"minduration\":\"@@VIDEO_MIN@@\",\"maxduration\":\"@@VIDEO_MAX@@\",\"protocols\":[2,3,5,6,7,8],\"startdelay\":0,\"placement\":5,\"plcmt\":3,\"linearity\":1,\"skip\":1,\"skipmin\":5,\"skipafter\":5,\"battr\":[3,8,9,10,13,14,17],\"minbitrate\":0,\"maxbitrate\":5000,\"playbackmethod\":[1],\"playbackend\":1,\"pos\":7,\"delivery\":[1,2,3],\"companionad\":[{\"id\":1,\"w\":\"@@AD_WIDTH@@\",\"h\":\"@@AD_HEIGHT@@\",\"mimes\":[\"text/html\",\"text/javascript\",\"image/png\",\"image/jpeg\",\"image/gif\"],\"vcm\":1}],\"api\":[1,2,3,5,6,7],\"companiontype\":[1,2,3],\"ext\":{\"rewarded\":0}},\"displaymanager\":\"@@L1_DISPLAY_MANAGER@@\",\"displaymanagerver\":\"@@L1_DISPLAY_MANAGER_VERSION@@\",\"instl\":1,\"rwdd\":0,\"tagid\":\"anzu_@@MEDIA_TYPE@@_@@ORIENTATION@@_mobile\",\"bidfloor\":\"@@APPLOVIN_CPM@@\",\"bidfloorcur\":\"USD\",\"clickbrowser\":0,\"secure\":1,\"exp\":3600,\"ext\":{\"gpid\":\"anzu_@@MEDIA_TYPE@@_@@ORIENTATION@@_mobile\"}}"
                        : "{\"id\":\"@@SDK_GENERATED_IMP_ID@@\",\"secure\":1,\"exp\":60,\"metric\":[{\"type\":\"measurability\",\"value\":1.0,\"vendor\":\"doubleverify.com\"},{\"type\":\"measurability\",\"value\":1.0,\"vendor\":\"integralads.com\"}],\"banner\":{\"w\":\"@@AD_WIDTH@@\",\"h\":\"@@AD_HEIGHT@@\",\"btype\":[4],\"battr\":[3,8,9,10,14,17],\"pos\":7,\"mimes\":[\"text/html\",\"text/javascript\",\"image/png\",\"image/jpeg\",\"image/gif\"],\"api\":[3,5,6,7],\"topframe\":1,\"ext\":{\"rewarded\":0}},\"displaymanager\":\"@@L1_DISPLAY_MANAGER@@\",\"displaymanagerver\":\"@@L1_DISPLAY_MANAGER_VERSION@@\",\"instl\":1,\"rwdd\":0,\"tagid\":\"anzu_@@MEDIA_TYPE@@_@@ORIENTATION@@_mobile\",\"bidfloor\":\"@@APPLOVIN_CPM@@\",\"bidfloorcur\":\"USD\",\"clickbrowser\":0,\"ext\":{\"gpid\":\"anzu_@@MEDIA_TYPE@@_@@ORIENTATION@@_mobile\"}}";
                expiration = _params.expirationInterstitial;
                break;
            case REWARDED:
                videoDurationMin = _params.rewardedVideoDurationMin / 1000;
                videoDurationMax = _params.rewardedVideoDurationMax / 1000;
                cacheList = _cachedRewardedAds;
                adFormat = isVideo ? AdFormat.VAST : AdFormat.INTERSTITIAL;
                impFromParams = isVideo ? _params.impRewardedVideo : _params.impRewardedHTML;
                impFromResources = isVideo
                        ? "{\"id\":\"@@SDK_GENERATED_IMP_ID@@\",\"metric\":[{\"type\":\"measurability\",\"value\":1.0,\"vendor\":\"doubleverify.com\"},{\"type\":\"measurability\",\"value\":1.0,\"vendor\":\"integralads.com\"}],\"video\":{\"w\":\"@@AD_WIDTH@@\",\"h\":\"@@AD_HEIGHT@@\",\"mimes\":[\"video/3gp2\",\"video/3gp4\",\"video/3gpp4\",\"video/mov\",\"video/mp4\",\"video/m4v\",\"application/vnd.apple.mpegurl\",\"application/x-mpegURL\"],\"minduration\":\"@@VIDEO_MIN@@\",\"maxduration\":\"@@VIDEO_MAX@@\",\"protocols\":[2,3,5,6,7,8],\"startdelay\":0,\"placement\":5,\"plcmt\":3,\"linearity\":1,\"skip\":0,\"battr\":[3,8,9,10,13,14,17],\"minbitrate\":0,\"maxbitrate\":5000,\"playbackmethod\":[1],\"playbackend\":1,\"pos\":7,\"delivery\":[1,2,3],\"companionad\":[{\"id\":1,\"w\":\"@@AD_WIDTH@@\",\"h\":\"@@AD_HEIGHT@@\",\"mimes\":[\"text/html\",\"text/javascript\",\"image/png\",\"image/jpeg\",\"image/gif\"],\"vcm\":1}],\"api\":[1,2,3,5,6,7],\"companiontype\":[1,2,3],\"ext\":{\"rewarded\":1}},\"displaymanager\":\"@@L1_DISPLAY_MANAGER@@\",\"displaymanagerver\":\"@@L1_DISPLAY_MANAGER_VERSION@@\",\"instl\":1,\"rwdd\":1,\"tagid\":\"anzu_@@MEDIA_TYPE@@_@@ORIENTATION@@_mobile\",\"bidfloor\":\"@@APPLOVIN_CPM@@\",\"bidfloorcur\":\"USD\",\"clickbrowser\":0,\"secure\":1,\"exp\":3600,\"ext\":{\"gpid\":\"anzu_@@MEDIA_TYPE@@_@@ORIENTATION@@_mobile\",\"rewarded\":1,\"prebid\":{\"is_rewarded_inventory\":1}}}"
                        : "{\"id\":\"@@SDK_GENERATED_IMP_ID@@\",\"metric\":[{\"type\":\"measurability\",\"value\":1.0,\"vendor\":\"doubleverify.com\"},{\"type\":\"measurability\",\"value\":1.0,\"vendor\":\"integralads.com\"}],\"banner\":{\"id\":\"1\",\"w\":\"@@AD_WIDTH@@\",\"h\":\"@@AD_HEIGHT@@\",\"btype\":[4],\"battr\":[3,8,9,10,14,17],\"pos\":7,\"mimes\":[\"text/html\",\"text/javascript\",\"application/javascript\",\"image/png\",\"image/jpeg\",\"image/gif\"],\"topframe\":1,\"api\":[3,5,6,7],\"ext\":{\"rewarded\":1}},\"displaymanager\":\"@@L1_DISPLAY_MANAGER@@\",\"displaymanagerver\":\"@@L1_DISPLAY_MANAGER_VERSION@@\",\"instl\":1,\"rwdd\":1,\"tagid\":\"anzu_@@MEDIA_TYPE@@_@@ORIENTATION@@_mobile\",\"bidfloor\":\"@@APPLOVIN_CPM@@\",\"bidfloorcur\":\"USD\",\"clickbrowser\":0,\"secure\":1,\"exp\":3600,\"ext\":{\"gpid\":\"anzu_@@MEDIA_TYPE@@_@@ORIENTATION@@_mobile\",\"rewarded\":1,\"prebid\":{\"is_rewarded_inventory\":1}}}";
                expiration = _params.expirationRewarded;
                break;
            default:
                videoDurationMin = 0;
                videoDurationMax = 0;
                cacheList = null;
                adFormat = null;
                impFromParams = null;
                impFromResources = null;
                expiration = 0;
        }
        // Chooses the configured template unless it is null or empty, in which case the built-in
        // template is used.
        final String actualImpOrtbConfig = resolveImpORTB(impFromParams, impFromResources);
        // Lowercased so it matches the lowercase pattern of the tag id built from MEDIA_TYPE and
        // ORIENTATION.
        final String deviceOrientation = Device.getOrientation().toString().toLowerCase();
        final String mediaType = isVideo ? "video" : "display";
        // Keys match the names between the @@ markers in the templates. TemplateResolver
        // substitutes them into the impression JSON.
        final Map<String, Object> templateValues = new HashMap<>();
        templateValues.put("AD_WIDTH", request.width);
        templateValues.put("AD_HEIGHT", request.height);
        templateValues.put("L1_DISPLAY_MANAGER", _params.partnerName);
        templateValues.put("L1_DISPLAY_MANAGER_VERSION", _params.partnerVersion);
        templateValues.put("APPLOVIN_CPM", request.CPM);
        templateValues.put("ORIENTATION", deviceOrientation);
        templateValues.put("MEDIA_TYPE", mediaType);
        templateValues.put("SDK_GENERATED_IMP_ID", reservedId);
        // Only the video templates contain duration placeholders, so these keys are added only for
        // video requests.
        if (isVideo) {
            templateValues.put("VIDEO_MIN", videoDurationMin);
            templateValues.put("VIDEO_MAX", videoDurationMax);
        }
        // The resolved JSON is stored on the config before the loader is created, so the bid
        // request carries this impression.
        final String impOrtbConfig = TemplateResolver.resolve(actualImpOrtbConfig, templateValues);
        adUnitConfig.setImpOrtbConfig(impOrtbConfig);
        // Lowercased ad type name, used only in log messages.
        adFormatStr = adType.toString().toLowerCase();
        Logger.debug("Setting ImpOrtbConfig for '" + adFormatStr + "' ad: " + impOrtbConfig);
        // Runs once the bid loader finishes. It shares adUnitConfig with the loader, so the
        // settings below are applied to the same config object the response keeps.
        final BidRequesterListener bidListener = new BidRequesterListener() {
            @Override
            public void onFetchCompleted(BidResponse bid) {
                Logger.debug("Fetch completed for '" + adFormatStr + "' ad.");

                // parse response json

                final ParsedBidResponse parsed = parseBidResponse(bid);

                // set rich media button options

                adUnitConfig.setAdFormat(adFormat);
                // Rewarded ads always put the close button top right. Rewarded video is also
                // unmuted, shows the sound button, and uses the maximum duration in seconds as
                // both skip delay and maximum video length.
                if (adType == AdType.REWARDED) {
                    adUnitConfig.setCloseButtonPosition(Position.TOP_RIGHT);
                    if (isVideo) {
                        adUnitConfig.setIsMuted(false);
                        adUnitConfig.setSkipDelay(videoDurationMax);
                        adUnitConfig.setIsSoundButtonVisible(true);
                        adUnitConfig.setMaxVideoDuration(videoDurationMax);
                    }
                }

                // create ad object

                final boolean priceError = parsed.price < request.CPM;
                // The bid's own exp wins when it is positive, otherwise the configured fallback is
                // used. With exp 0 and a fallback of 3600, the ad expires 3600 seconds after this
                // callback.
                final int apiResponseExpiration = parsed.expiration > 0 ? parsed.expiration : expiration;
                // The 1000L literal forces long arithmetic, so large expirations in seconds do not
                // overflow int when converted to milliseconds.
                final long expiresAtMs = System.currentTimeMillis() + apiResponseExpiration * 1000L;
                final AdResponse res = new AdResponse();
                res.bidResponse = bid;
                res.responseCPM = parsed.price;
                res.requestWidth = request.width;
                res.requestHeight = request.height;
                res.isVideo = isVideo;
                // The response owns this config, and each call to this method creates a new one,
                // so responses never share configs.
                res.adConfig = adUnitConfig;
                res.expiresAtMs = expiresAtMs;
                res.adType = adType;
                res.bidID = parsed.bidID;
                res.auctionID = parsed.auctionId;
                res.creativeID = parsed.creativeID;

                // The ad is cached before the listener is told of the failure. A competition
                // listener that counts failures therefore sees the ad already in the cache.
                if (priceError) {
                    tryAddAdToCache(res, cacheList);
                    listener.onAdFetchFail("CPM Price too low.");
                    Logger.warn("CPM Price too low. Putting in cache.");
                } else {
                    listener.onAdFetchSuccess(res);
                }

                // The completion event is sent for both served and cached bids, after the listener
                // has been called.
                sendEventOnFetchComplete(reservedId, parsed);
            }

            @Override
            public void onError(AdException error) {
                // The failure reaches both the caller's listener and analytics. A null error is
                // reported as "fetch error".
                Logger.error("Fetch for 'interstitial' ad failed: " + error);
                final String msg = (error != null ? error.toString() : "fetch error");
                listener.onAdFetchFail(msg);
                sendEventOnFetchFail(request, msg);
            }
        };
        // The request event is queued after load is started, so a fast callback could queue its
        // completion event before it.
        new BidLoader(adUnitConfig, bidListener).load();
        sendEventFetchRequest(reservedId, request);
    }

    /**
     * Reads only the first seatbid and the first bid inside it. Every field uses optX with the
     * current value as default, so missing keys keep the ParsedBidResponse defaults instead of
     * throwing.
     */
    private ParsedBidResponse parseBidResponse(BidResponse bid) {
        final JSONObject json = bid.getResponseJson();
        final ParsedBidResponse r = new ParsedBidResponse();
        Logger.debug("Parsing bid response: " + json);
        try {
            final JSONArray seatbids = json.optJSONArray("seatbid");
            // An empty or missing seatbid array leaves s null, which also leaves b null, so only
            // the auction id can be filled.
            final JSONObject s = seatbids != null && seatbids.length() > 0 ? seatbids.optJSONObject(0) : null;
            final JSONArray bids = s != null ? s.optJSONArray("bid") : null;
            final JSONObject b = bids != null && bids.length() > 0 ? bids.optJSONObject(0) : null;
            // The top-level response id is stored as the auction id.
            r.auctionId = json.optString("id", r.auctionId);
            if (s != null) {
                r.seatID = s.optString("seat", r.seatID);
            }
            if (b != null) {
                r.bidID = b.optString("id", r.bidID);
                r.price = b.optDouble("price", r.price);
                r.campaignID = b.optString("cid", r.campaignID);
                r.creativeID = b.optString("crid", r.creativeID);
                r.dealID = b.optString("dealid", r.dealID);
                r.adWidth = b.optInt("w", r.adWidth);
                r.adHeight = b.optInt("h", r.adHeight);
                r.expiration = b.optInt("exp", r.expiration);
                r.mediaType = b.optInt("mtype", r.mediaType);
                final JSONArray adomain = b.optJSONArray("adomain");
                if (adomain != null && adomain.length() > 0) {
                    // Only the first advertiser domain is kept.
                    r.advertiserDomain = adomain.optString(0, r.advertiserDomain);
                }
            }
        } catch (Exception e) {
            // Any exception, such as a null response JSON, is logged and the partly filled result
            // is still returned.
            Logger.error("Exception while trying to parse bid response. Error: " + e.getMessage());
        }
        return r;
    }

    /**
     * Drops every ad whose expiry time has passed. An ad with expiresAtMs of 0 or less never
     * expires here. Callers already hold this lock, and Java monitors are reentrant, so nesting is
     * allowed.
     */
    private void removeExpiredAds(List<AdResponse> cacheList) {
        synchronized (cacheList) {
            final long currentMs = System.currentTimeMillis();
            for (int i = 0; i < cacheList.size(); i++) {
                final AdResponse ad = cacheList.get(i);
                if (ad != null && ad.expiresAtMs > 0 && ad.expiresAtMs <= currentMs) {
                    // i is stepped back after removal so the element shifted into index i is
                    // checked as well. For example, two expired ads at indices 0 and 1 are both
                    // removed.
                    cacheList.remove(i--);
                    sendEventOnRemovedFromCache(ad, CacheEvictionReason.EXPIRED);
                    Logger.debug("Ad removed from cache due to expiration.");
                }
            }
        }
    }

    /**
     * Treats null and empty strings the same, falling back in both cases.
     */
    private String resolveImpORTB(String p, String fallback) {
        return p == null || p.isEmpty() ? fallback : p;
    }

    /**
     * Queues the ad_fetch_request event with the ad unit id, its CPM, the format and the creative
     * type. The request id matches the one on the completion event.
     */
    private void sendEventFetchRequest(String requestId, ManagedAdRequest request) {
        final String adFormatStr = request.adType.toString().toLowerCase();
        final String creativeTypeStr = request.creativeType.toString().toLowerCase();
        final AnalyticsEvent e = new AnalyticsEvent("ad_fetch_request");
        e.put("ad_request_id", requestId);
        e.put("ad_request_creative_type", creativeTypeStr);
        e.put("ad_unit_format", adFormatStr);
        e.put("ad_unit_id", request.ID);
        e.put("ad_unit_cpm", request.CPM);
        _params.analytics.enqueue(e);
    }

    /**
     * Copies every parsed bid field into the ad_fetch_complete event, including values left at
     * their defaults when the response lacked them.
     */
    private void sendEventOnFetchComplete(String requestId, ParsedBidResponse response) {
        final AnalyticsEvent e = new AnalyticsEvent("ad_fetch_complete");
        e.put("ad_request_id", requestId);
        e.put("auction_id", response.auctionId);
        e.put("bid_id", response.bidID);
        e.put("bid_campaign_id", response.campaignID);
        e.put("bid_seat", response.seatID);
        e.put("bid_creative_id", response.creativeID);
        e.put("bid_media_type", response.mediaType);
        e.put("bid_price", response.price);
        e.put("bid_advertiser_domain", response.advertiserDomain);
        e.put("bid_width", response.adWidth);
        e.put("bid_height", response.adHeight);
        e.put("bid_deal_id", response.dealID);
        _params.analytics.enqueue(e);
    }

    /**
     * The failure event carries no request id, only ad unit fields and the message.
     */
    private void sendEventOnFetchFail(ManagedAdRequest request, String msg) {
        final AnalyticsEvent e = new AnalyticsEvent("ad_fetch_fail");
        e.put("ad_unit_id", request.ID);
        e.put("ad_unit_format", request.adType.toString().toLowerCase());
        e.put("ad_unit_cpm", request.CPM);
        e.put("error_message", msg);
        _params.analytics.enqueue(e);
    }

    /**
     * The eviction reason is sent in lowercase, for example "capacity_limit".
     */
    private void sendEventOnRemovedFromCache(AdResponse response, CacheEvictionReason reason) {
        final String evictionStr = reason.toString().toLowerCase();
        final AnalyticsEvent e = new AnalyticsEvent("ad_cache_removed");
        e.put("cache_eviction_reason", evictionStr);
        e.put("bid_id", response.bidID);
        e.put("auction_id", response.auctionID);
        _params.analytics.enqueue(e);
    }

    /**
     * Expired ads are removed first so they do not count against the limit. When the list is full,
     * the lowest-CPM entry is replaced. With a limit of 2 and CPMs 1.0 and 3.0, adding 2.0 evicts
     * 1.0.
     */
    private void tryAddAdToCache(AdResponse response, List<AdResponse> cacheList) {
        synchronized (cacheList) {
            removeExpiredAds(cacheList);
            if (cacheList.size() < this._params.cacheLimit) {
                cacheList.add(response);
            } else {
                int index = -1;
                double lowestCpm = Double.MAX_VALUE;
                for (int i = 0; i < cacheList.size(); i++) {
                    final AdResponse ad = cacheList.get(i);
                    // The strict comparison keeps the first of several equal lowest CPMs.
                    if (ad.responseCPM < lowestCpm) {
                        lowestCpm = ad.responseCPM;
                        index = i;
                    }
                }
                // Reached only when the list is full but has no entries, for example with a cache
                // limit of zero, so the new ad is dropped.
                if (index == -1) {
                    return;
                }
                final AdResponse removed = cacheList.remove(index);
                sendEventOnRemovedFromCache(removed, CacheEvictionReason.CAPACITY_LIMIT);
                cacheList.add(response);
            }
            // Logged only on the two paths that add the ad.
            Logger.debug("Ad cached successfully. ID: " + response.bidResponse.getId());
        }
    }

    /**
     * Prefers the highest-CPM ad whose requested width and height match exactly. If none matches,
     * the highest-CPM ad of any size is used. With 320x50 at 2.0 and 300x250 at 4.0, a 320x50
     * request gets the 2.0 ad, while a 728x90 request gets the 4.0 ad.
     */
    private AdResponse tryGetAdFromCache(AdRequest request, List<AdResponse> cache) {
        synchronized (cache) {
            removeExpiredAds(cache);
            AdResponse useAd = null;
            AdResponse fallbackAd = null;
            for (int i = 0; i < cache.size(); i++) {
                final AdResponse cachedAd = cache.get(i);
                if (cachedAd == null) {
                    continue;
                }
                final int width = cachedAd.requestWidth;
                final int height = cachedAd.requestHeight;
                if (request.width == width && request.height == height) {
                    if (useAd == null || cachedAd.responseCPM > useAd.responseCPM) {
                        useAd = cachedAd;
                    }
                }
                if (fallbackAd == null || cachedAd.responseCPM > fallbackAd.responseCPM) {
                    fallbackAd = cachedAd;
                }
            }
            final AdResponse ad = useAd != null ? useAd : fallbackAd;
            if (ad != null) {
                // The served ad leaves the cache, so each cached ad is served at most once.
                cache.remove(ad);
                Logger.debug("Serving ad from cache. ID: " + ad.bidResponse.getId());
            }
            return ad;
        }
    }

    /**
     * Empties all three caches and reports each entry with the consent-changed reason. Entries are
     * collected under each lock and the events are sent after all locks are released.
     */
    public void clearCacheOnOptOut() {
        final List<AdResponse> toSendEvent = new ArrayList<>();
        synchronized (_cachedBannerAds) {
            toSendEvent.addAll(_cachedBannerAds);
            _cachedBannerAds.clear();
        }
        synchronized (_cachedInterstitialAds) {
            toSendEvent.addAll(_cachedInterstitialAds);
            _cachedInterstitialAds.clear();
        }
        synchronized (_cachedRewardedAds) {
            toSendEvent.addAll(_cachedRewardedAds);
            _cachedRewardedAds.clear();
        }
        for (AdResponse e : toSendEvent) {
            if (e != null) {
                sendEventOnRemovedFromCache(e, CacheEvictionReason.CONSENT_CHANGED);
            }
        }
    }

    /**
     * Banners make a single HTML request with no competition. A cache hit calls the listener right
     * away on the caller's thread.
     */
    public void fetchBanner(AdRequest request, AdRequestListener listener) {
        final AdResponse fromCache = tryGetAdFromCache(request, _cachedBannerAds);
        if (fromCache != null) {
            listener.onAdFetchSuccess(fromCache);
            return;
        }
        // The copy gets its own type and creative fields, so the caller's request object is not
        // changed.
        final ManagedAdRequest reqCopy = new ManagedAdRequest(request);
        reqCopy.adType = AdType.BANNER;
        reqCopy.creativeType = CreativeType.HTML;
        actualAdFetch(reqCopy, listener);
    }

    /**
     * On a cache miss, a video request and an HTML request race. A background thread waits for
     * both to finish or for the timeout, then reports the higher-CPM ad once.
     */
    public void fetchInterstitial(AdRequest request, AdRequestListener listener) {
        final AdResponse fromCache = tryGetAdFromCache(request, _cachedInterstitialAds);
        if (fromCache != null) {
            listener.onAdFetchSuccess(fromCache);
            return;
        }
        // Counts finished sub-requests, both failures and successes. A value of 2 means both have
        // answered.
        final AtomicInteger adRequestsCompleted = new AtomicInteger(0);
        // Set by the decision step so the polling loop ends after one decision.
        final AtomicBoolean breakCompetition = new AtomicBoolean(false);
        // Synchronized because the bid callbacks add to it while the polling thread reads it.
        final List<AdResponse> availableAds = Collections.synchronizedList(new ArrayList<>());
        // The thread is started before the requests, so the timeout clock starts before either bid
        // load begins.
        new Thread(() -> {
            final long fetchTimeout = _params.fetchTimeout;
            final long iterStart = System.currentTimeMillis();
            while (!breakCompetition.get()) {
                // The elapsed time is measured from thread start. With a fetchTimeout of 3000 ms,
                // the decision happens after about 3 s even if only one bid has answered.
                final boolean isFetchTimeout = System.currentTimeMillis() - iterStart >= fetchTimeout;
                final boolean isBothResponses = adRequestsCompleted.get() >= 2;
                if (isFetchTimeout || isBothResponses) {
                    breakCompetition.set(true);
                    AdResponse useAd = null;
                    AdResponse nextAd = null;
                    // Tracks the best and second-best CPM. For CPMs 1.0 then 2.5, useAd ends at
                    // 2.5 and nextAd at 1.0.
                    for (AdResponse a : availableAds) {
                        if (useAd == null || a.responseCPM > useAd.responseCPM) {
                            nextAd = useAd;
                            useAd = a;
                            continue;
                        }
                        if (nextAd == null || a.responseCPM > nextAd.responseCPM) {
                            nextAd = a;
                        }
                    }
                    if (useAd != null) {
                        listener.onAdFetchSuccess(useAd);
                        // The runner-up is cached only when both requests finished before the
                        // decision, not on a timeout.
                        if (isBothResponses && nextAd != null) {
                            tryAddAdToCache(nextAd, _cachedInterstitialAds);
                        }
                        return;
                    }
                    listener.onAdFetchFail("no valid bid");
                    return;
                }
                try {
                    // Polls every 20 ms. An interrupt ends the thread without calling the
                    // listener.
                    Thread.sleep(20L);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }).start();
        // Only collects results. An underpriced bid arrives here as a failure, but actualAdFetch
        // has already cached it.
        final AdRequestListener responseListener = new AdRequestListener() {
            @Override
            public void onAdFetchFail(String reason) {
                adRequestsCompleted.incrementAndGet();
            }

            @Override
            public void onAdFetchSuccess(AdResponse ad) {
                availableAds.add(ad);
                adRequestsCompleted.incrementAndGet();
            }
        };
        {
            final ManagedAdRequest videoRequest = new ManagedAdRequest(request);
            videoRequest.adType = AdType.INTERSTITIAL;
            videoRequest.creativeType = CreativeType.VIDEO;

            final ManagedAdRequest htmlRequest = new ManagedAdRequest(request);
            htmlRequest.adType = AdType.INTERSTITIAL;
            htmlRequest.creativeType = CreativeType.HTML;

            // Both loads are started from the caller's thread. Their callbacks update the shared
            // counter and list.
            actualAdFetch(videoRequest, responseListener);
            actualAdFetch(htmlRequest, responseListener);
        }
    }

    /**
     * Follows the same race as fetchInterstitial, but uses the rewarded cache and requests the
     * REWARDED type.
     */
    public void fetchRewarded(AdRequest request, AdRequestListener listener) {
        final AdResponse fromCache = tryGetAdFromCache(request, _cachedRewardedAds);
        if (fromCache != null) {
            listener.onAdFetchSuccess(fromCache);
            return;
        }
        final AtomicInteger adRequestsCompleted = new AtomicInteger(0);
        final AtomicBoolean breakCompetition = new AtomicBoolean(false);
        final List<AdResponse> availableAds = Collections.synchronizedList(new ArrayList<>());
        // Polls every 20 ms until both answers arrive or fetchTimeout elapses, then serves the
        // highest-CPM ad or reports "no valid bid".
        new Thread(() -> {
            final long fetchTimeout = _params.fetchTimeout;
            final long iterStart = System.currentTimeMillis();
            while (!breakCompetition.get()) {
                final boolean isFetchTimeout = System.currentTimeMillis() - iterStart >= fetchTimeout;
                final boolean isBothResponses = adRequestsCompleted.get() >= 2;
                if (isFetchTimeout || isBothResponses) {
                    breakCompetition.set(true);
                    AdResponse useAd = null;
                    AdResponse nextAd = null;
                    for (AdResponse a : availableAds) {
                        if (useAd == null || a.responseCPM > useAd.responseCPM) {
                            nextAd = useAd;
                            useAd = a;
                            continue;
                        }
                        if (nextAd == null || a.responseCPM > nextAd.responseCPM) {
                            nextAd = a;
                        }
                    }
                    if (useAd != null) {
                        listener.onAdFetchSuccess(useAd);
                        // As with interstitials, the runner-up goes into the rewarded cache only
                        // when both answers arrived in time.
                        if (isBothResponses && nextAd != null) {
                            tryAddAdToCache(nextAd, _cachedRewardedAds);
                        }
                        return;
                    }
                    listener.onAdFetchFail("no valid bid");
                    return;
                }
                try {
                    Thread.sleep(20L);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }).start();
        final AdRequestListener responseListener = new AdRequestListener() {
            @Override
            public void onAdFetchFail(String reason) {
                adRequestsCompleted.incrementAndGet();
            }

            @Override
            public void onAdFetchSuccess(AdResponse ad) {
                availableAds.add(ad);
                adRequestsCompleted.incrementAndGet();
            }
        };
        {
            final ManagedAdRequest videoRequest = new ManagedAdRequest(request);
            videoRequest.adType = AdType.REWARDED;
            videoRequest.creativeType = CreativeType.VIDEO;

            final ManagedAdRequest htmlRequest = new ManagedAdRequest(request);
            htmlRequest.adType = AdType.REWARDED;
            htmlRequest.creativeType = CreativeType.HTML;

            actualAdFetch(videoRequest, responseListener);
            actualAdFetch(htmlRequest, responseListener);
        }
    }

    /**
     * Why an ad left a cache. Sent in lowercase in ad_cache_removed events.
     */
    private enum CacheEvictionReason {
        EXPIRED,
        CAPACITY_LIMIT,
        CONSENT_CHANGED
    }
}
