/*
 * Loads one reward ad per loader instance. loadAd builds a track id, tells the listener the load
 * started, reports a request-start event and hands the request to AdRequestDispatcher with a
 * success and a failure callback. On success the callback reports the request result, wraps the ad
 * in a RewardAdModel and RewardAdSession passed to the load listener, then tries to preload the
 * video and the riaid template; on failure it reports and forwards the KwaiError. trackId doubles
 * as a once-only guard: a second loadAd finds it set and fails with REQUEST_TIMES_ERROR.
 */
package com.kwai.network.a

import android.os.SystemClock
import android.text.TextUtils
import android.util.Base64
import com.kuaishou.commercial.utility.ioc.ServiceManager
import com.kwai.network.framework.adCommon.model.KNAdInfo
import com.kwai.network.sdk.constant.KwaiError
import com.kwai.network.sdk.loader.business.reward.data.KwaiRewardAdConfig
import com.kwai.network.sdk.loader.business.reward.data.KwaiRewardAdRequest
import com.kwai.network.sdk.loader.common.interf.IKwaiAdLoader
import org.json.JSONObject
import java.util.UUID

class RewardAdLoader(@JvmField val adConfig: KwaiRewardAdConfig) : IKwaiAdLoader<KwaiRewardAdRequest> {
    @JvmField
    val adCache = AdCache()
    /**
     * Set by loadAd and never cleared in this class, so its presence blocks every later load,
     * including after a failed one.
     */
    @JvmField
    var trackId: String? = null
    /**
     * Session from the latest successful load; null until the success callback runs.
     */
    @JvmField
    var rewardAd: RewardAdSession? = null

    public override fun loadAd(adRequest: KwaiRewardAdRequest) {
        // TextUtils.isEmpty covers null as well as an empty string, so a loader that has not yet
        // loaded passes.
        if (!TextUtils.isEmpty(this.trackId)) {
            Logger.error("RewardLogger", "${KwaiError.REQUEST_TIMES_ERROR.msg}, trackId: $trackId")
            adConfig.getAdLoadListener().onAdLoadFailed(this.trackId, KwaiError.REQUEST_TIMES_ERROR)
            return
        }

        val tagId = adRequest.tagId
        // Joined as appId#tagId#UUID#session id, with a missing appId or tagId becoming an empty
        // part; the random UUID keeps ids from different loaders apart.
        val fullKey = SdkGlobals.config?.appId.orEmpty() + "#" + tagId.orEmpty() + "#" + UUID.randomUUID() + "#" + SessionIdProvider.currentId()
        this.trackId = try {
            // URL-safe Base64 with no padding and no line wraps keeps the id to a single line of
            // URL-safe characters; if encoding throws, the elapsed realtime in milliseconds
            // becomes the id instead.
            Base64.encodeToString(fullKey.toByteArray(Charsets.UTF_8), Base64.NO_PADDING or Base64.NO_WRAP or Base64.URL_SAFE)
        } catch (e: Exception) {
            e.printStackTrace()
            SystemClock.elapsedRealtime().toString()
        }
        this.adConfig.getAdLoadListener().onAdLoadStart(trackId)
        val adRequestDispatcher = AdRequestDispatcher.instance
        adRequestDispatcher.putRequest(this.trackId, adRequest)
        Logger.d("RewardLogger", "reward start loadAd, trackId: $trackId")

        val startTrackId = this.trackId
        val requestStart = JSONObject()
        // track_id is added only when set; enable_coppa is put directly, so a missing config
        // leaves that key out.
        if (startTrackId != null) {
            requestStart.put("track_id", startTrackId)
        }
        requestStart.put("enable_coppa", SdkGlobals.config?.enableCoppaMode)
        requestStart.put("request_params", JsonUtils.toJson(CommonParams.getCommonParams()))
        (TrackerRegistry.defaultTracker as EventDispatcher).report("alliance_request_start", requestStart)

        val adInfoCallback = AdInfoCallback<KNAdInfo> { reward ->
            val knPackInfo = reward.knPackInfo
            val invalidRiaidMsg = "riaid is not valid，empty"
            // A load without a riaid string still counts as a success: has_riaid 0 and the message
            // mark it, and an extra anomaly report follows.
            val hasRiaid = !TextUtils.isEmpty(knPackInfo?.riaidBase64Str)
            val loadMsg = if (hasRiaid) {
                "load success"
            } else {
                invalidRiaidMsg
            }
            val creativeId = reward.creativeId
            // Reads the trackId field when the callback runs rather than capturing it earlier.
            val finishTrackId = trackId
            val requestFinish = JSONObject()
            requestFinish.put("success", 1)
            requestFinish.put("has_riaid", if (hasRiaid) 1 else 0)
            requestFinish.put("original_host", ServiceManager.get(HostProvider::class.java)?.getHost())
            requestFinish.put("msg", loadMsg)
            if (finishTrackId != null) {
                requestFinish.put("track_id", finishTrackId)
            }
            requestFinish.put("creative_id", creativeId)
            val tracker = TrackerRegistry.defaultTracker as EventDispatcher
            tracker.report("alliance_request_finish", requestFinish)
            if (!hasRiaid) {
                tracker.reportAnomaly("alliance_riaid_empty", requestFinish)
            }
            Logger.d("RewardLogger", "reward request success, trackId: $trackId")
            val adModel = RewardAdModel(reward, adConfig, adRequest)
            val rewardAd = RewardAdSession(adModel)
            // The listener is told before rewardAd is stored, so code inside onAdLoadSuccess that
            // reads this loader's rewardAd still sees the earlier value, null on a first load.
            this@RewardAdLoader.adConfig.getAdLoadListener().onAdLoadSuccess(rewardAd.adModel.trackId, rewardAd)
            this@RewardAdLoader.rewardAd = rewardAd

            // Preload the ad video and report the preload status
            val preloadTrackId = trackId
            val videoCreativeId = reward.creativeId
            val url = knPackInfo?.videoInfo?.cdn?.url
            // Preload runs only for a non-empty CDN url, and each branch sends exactly one
            // alliance_preload_video_status event; success 1 records only that the preload call
            // returned without throwing.
            if (url != null && url.length != 0) {
                try {
                    Logger.d("RewardLogger", "tryPreloadVideo url = $url, trackId: $preloadTrackId")
                    // If no VideoPreloader is registered the ?. call skips the preload, yet
                    // success 1 is still reported.
                    ServiceManager.get(VideoPreloader::class.java)?.preload(ServiceManager.getContext(), url, 0L)
                    val preloadStatus = JSONObject()
                    preloadStatus.put("track_id", preloadTrackId)
                    preloadStatus.put("creative_id", videoCreativeId)
                    preloadStatus.put("url", url)
                    preloadStatus.put("success", 1)
                    (TrackerRegistry.defaultTracker as EventDispatcher).report("alliance_preload_video_status", preloadStatus)
                } catch (e: Exception) {
                    Logger.exception("RewardLogger", "tryPreloadVideo url = $url, trackId: $preloadTrackId", e)
                    val errorMsg = "error: " + e.message
                    val preloadStatus = JSONObject()
                    preloadStatus.put("track_id", preloadTrackId)
                    preloadStatus.put("creative_id", videoCreativeId)
                    preloadStatus.put("url", url)
                    preloadStatus.put("success", 0)
                    preloadStatus.put("msg", errorMsg)
                    (TrackerRegistry.defaultTracker as EventDispatcher).report("alliance_preload_video_status", preloadStatus)
                }
            } else {
                Logger.d("RewardLogger", "video preload url is null or empty, trackId: $preloadTrackId")
                val preloadStatus = JSONObject()
                preloadStatus.put("track_id", preloadTrackId)
                preloadStatus.put("creative_id", videoCreativeId)
                // Here url may be null, in which case put removes the key and the event carries
                // only the message.
                preloadStatus.put("url", url)
                preloadStatus.put("success", 0)
                preloadStatus.put("msg", "url is Empty")
                (TrackerRegistry.defaultTracker as EventDispatcher).report("alliance_preload_video_status", preloadStatus)
            }

            val riaid = adModel.getRiaid()
            // AdCache.enabled is switched on for every loader before the riaid template, when the
            // model has one, is handed to this loader's cache.
            AdCache.enabled = true
            riaid?.let { adCache.preload(it) }
        }

        // The same function object is given to prepare and to execute, so a failure passed to
        // either one is reported in the same way.
        val failureCallback: (KwaiError) -> Unit = object : (KwaiError) -> Unit {
            override fun invoke(kwaiError: KwaiError) {
                Logger.d("RewardLogger", "reward request failed code = ${kwaiError.code} msg = ${kwaiError.msg}, trackId: $trackId")
                val failedTrackId = trackId
                val msg = kwaiError.msg
                val requestFinish = JSONObject()
                requestFinish.put("success", 0)
                requestFinish.put("has_riaid", 0)
                requestFinish.put("original_host", ServiceManager.get(HostProvider::class.java)?.getHost())
                if (msg != null) {
                    requestFinish.put("msg", msg)
                }
                if (failedTrackId != null) {
                    requestFinish.put("track_id", failedTrackId)
                }
                // No ad was received, so the creative id is reported as 0.
                requestFinish.put("creative_id", 0L)
                (TrackerRegistry.defaultTracker as EventDispatcher).report("alliance_request_finish", requestFinish)
                // trackId stays set after a failure, so calling loadAd again on this loader fails
                // with REQUEST_TIMES_ERROR instead of retrying.
                adConfig.getAdLoadListener().onAdLoadFailed(trackId, kwaiError)
            }
        }

        adRequestDispatcher.execute(
            adRequestDispatcher.prepare(
                adRequestDispatcher.createRequest(adRequest),
                adRequest,
                true,
                failureCallback
            ),
            adInfoCallback,
            failureCallback
        )
    }

    public override fun release() {
        // Looks up the model in ObjectCache under the session's hashCode as a string, or "0" when
        // no session exists, and only logs the track id of what it finds.
        val adModel = ObjectCache.get((rewardAd?.hashCode() ?: 0).toString(), RewardAdModel::class.java)
        Logger.d("RewardLogger", "release rewardAd, trackId: ${adModel?.trackId}")
    }
}
