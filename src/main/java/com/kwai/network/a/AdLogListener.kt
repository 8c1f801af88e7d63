/*
 * Turns each tracking-log outcome for one ad into an analytics event. Both callbacks build a JSON
 * payload with the track id, the creative id, the constructor's code sent as a string under "msg",
 * the url, the error code, the error count and the host from UrlHostParser. The payload is then
 * reported through the default tracker under a success or a failure event name.
 */
package com.kwai.network.a

import org.json.JSONObject

class AdLogListener(private val trackId: String?, private val creativeId: Long?, private val code: Int) : TrackCallback {

    override fun onLogSuccess(errorTimes: Int, errorCode: Int, trackModel: TrackModel) {
        val url: String = trackModel.url
        val json = JSONObject()
        json.put("track_id", trackId)
        json.put("creative_id", creativeId)
        json.put("msg", code.toString())
        json.put("url", url)
        json.put("error_code", errorCode)
        json.put("error_times", errorTimes)
        json.put("original_host", UrlHostParser.parseHost(url))
        (TrackerRegistry.defaultTracker as EventDispatcher).report("alliance_adLog_success", json)
    }

    override fun onLogFailure(errorTimes: Int, errorCode: Int, trackModel: TrackModel, e: Exception) {
        val url: String = trackModel.url
        val json = JSONObject()
        json.put("track_id", trackId)
        json.put("creative_id", creativeId)
        json.put("msg", code.toString())
        json.put("url", url)
        // Only failure events carry the exception text; JSONObject.put with a null value removes
        // the key, so a message-less exception, like a null trackId or creativeId, simply leaves
        // that field out.
        json.put("error_message", e.message)
        json.put("error_code", errorCode)
        json.put("error_times", errorTimes)
        json.put("original_host", UrlHostParser.parseHost(url))
        (TrackerRegistry.defaultTracker as EventDispatcher).report("alliance_adLog_failed", json)
    }
}
