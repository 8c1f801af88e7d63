/*
 * Drives an interstitial ad page. initBrowser validates the model and host, builds an AdBrowser
 * with four plugins, starts it and reports a successful show, while any failed check goes to
 * reportShowFailure, which closes the host, reports a failed show and notifies the listener.
 * Display time uses elapsedRealtime: startTime marks the running visible stretch (0 means paused)
 * and accumulatedTime banks finished stretches, so onPause folds the stretch in and onResume opens
 * a new one. Lifecycle calls reach the browser only once initBrowser has set it; before that they
 * only move the timers.
 */
package com.kwai.network.a

import android.os.SystemClock
import com.kwai.network.feature.interstitial.kwai.KwaiInterstitialFragment
import com.kwai.network.sdk.constant.ErrorMsg
import com.kwai.network.sdk.constant.KwaiError
import org.json.JSONObject

/**
 * Interstitial Ad Presenter
 *
 * Handles ad business logic including browser initialization, time tracking, and state management.
 */
class InterstitialPresenter(view: KwaiInterstitialFragment) :
    BasePresenter(view) {

    @JvmField
    var browser: AdBrowser? = null
    /**
     * Start of the current visible stretch in elapsedRealtime milliseconds; 0 means no stretch is
     * running, which onPause, onResume and the duration supplier use as the paused marker.
     */
    @JvmField
    var startTime = 0L
    /**
     * Milliseconds of display time banked from finished stretches; this class only ever adds to
     * it.
     */
    @JvmField
    var accumulatedTime = 0L

    /**
     * Overwrites any running stretch without banking it, so time since an earlier startTime is
     * dropped rather than counted.
     */
    override fun startTiming() {
        startTime = SystemClock.elapsedRealtime()
    }

    override fun executeTrigger(triggerKey: Int) {
        val trackId = (model as InterstitialAdModel?)?.getTrackId()
        Logger.d("InterstitialLogger", "executeTrigger triggerKey = $triggerKey, trackId: $trackId")

        // Triggers do nothing until initBrowser has created the browser, and a key with no
        // registered trigger is ignored.
        browser?.let {
            val action = it.controller.triggers.getTrigger(triggerKey)
            if (action != null) {
                action.execute()
            }
        }
    }

    override fun reportShowFailure(code: Int, msg: String) {
        val model = this.model as InterstitialAdModel?
        Logger.error("InterstitialLogger", "$msg, trackId: ${model?.getTrackId()}")

        // The host is closed first, then a finish event with success 0 is sent, and the listener
        // is told last with an error built from the same code and message.
        val host = this.host as InterstitialHost?
        host?.close()

        val trackId = model?.getTrackId()
        val creativeId = model?.getCreativeId()
        // Get riaid ID for analytics
        val riaidId = model?.getRiaid()?.templateKey

        // Track show finish event
        val json = JSONObject()
        json.put("track_id", trackId)
        json.put("success", 0)
        json.put("msg", msg)
        json.put("riaid_id", riaidId)
        json.put("creative_id", creativeId)
        (TrackerRegistry.showTracker as EventDispatcher).report("alliance_page_show_finish", json)

        // Notify listener
        model?.getListener()?.onAdShowFailed(AdErrors.create(code, msg))
    }

    override fun onPause() {
        browser?.pause()
        // Accumulate time
        if (startTime > 0) {
            accumulatedTime += SystemClock.elapsedRealtime() - startTime
            startTime = 0L
        }
    }

    override fun onResume() {
        browser?.resume()
        // Opens a new stretch only when none is running, so a resume without a prior pause keeps
        // the original start.
        if (startTime <= 0) {
            startTime = SystemClock.elapsedRealtime()
        }
    }

    override fun onClose() {
        // The browser is released before the listener hears onAdClose, and the base class runs its
        // close logic last.
        browser?.release()
        val model = this.model as InterstitialAdModel?
        model?.getListener()?.onAdClose()
        super.onClose()
    }

    override fun initBrowser() {
        val model = this.model as InterstitialAdModel?
        Logger.d("InterstitialLogger", "initBrowser, trackId: ${model?.getTrackId()}")

        val host = this.host as InterstitialHost?
        val context = host?.getContext()
        val hostView = host?.getView()
        val adLayout: AdLayout? = host?.getAdLayout()

        // Get ad information
        val riaidInfo = model?.getRiaid()
        val ad = model?.getAdInfo()

        // Validate state
        if (model?.hasShown() == true) {
            reportShowFailure(KwaiError.OPERATION_ERROR.code, ErrorMsg.ERROR_MSG_ALREADY_SHOWED)
            return
        }

        // Validate view
        if (context == null || hostView == null || adLayout == null) {
            reportShowFailure(KwaiError.INTERNAL_ERROR.code, ErrorMsg.ERROR_MSG_INIT)
            return
        }

        // Validate riaid
        if (riaidInfo == null) {
            reportShowFailure(KwaiError.INTERNAL_ERROR.code, ErrorMsg.ERROR_MSG_RIAID_NULL)
            return
        }

        // Validate riaid template
        if (!TemplateValidator.matches("alliance_interstitial", riaidInfo)) {
            reportShowFailure(KwaiError.INTERNAL_ERROR.code, ErrorMsg.ERROR_MSG_RIAID_TEMPLATE_NOT_MATCH)
            return
        }

        Logger.d(
            "InterstitialLogger",
            "real init browser template key = " + riaidInfo.templateKey + ", trackId: ${model?.getTrackId()}"
        )

        // Build configuration
        val interstitialCallback = InterstitialCallback(model)
        val newBrowser = AdBrowser(context, riaidInfo, adLayout, interstitialCallback, null)
        // Stored before plugins are added so the following browser?.let blocks all see it; every
        // early return above leaves browser null, keeping isBrowserReady false.
        browser = newBrowser

        newBrowser.pluginHost.plugins.add(
            BrowserEvent(
                context, model?.getTrackId(), model?.getCreativeId() ?: 0L,
                model?.getListener()
            )
        )
        browser?.let {
            it.pluginHost.plugins.add(
                PlaybackTracker(
                    model, ad, model?.getTrackId(), model?.getListener(),
                    {
                        // Calculate display duration
                        if (startTime > 0) {
                            accumulatedTime += SystemClock.elapsedRealtime() - startTime
                            startTime = SystemClock.elapsedRealtime()
                        }
                        accumulatedTime
                    }
                )
            )
        }
        browser?.let {
            it.pluginHost.plugins.add(DefaultBrowserComponent())
        }
        browser?.let {
            it.pluginHost.plugins.add(
                ShowReporter(
                    model?.getTrackId(), model?.getAdRequest()?.tagId,
                    riaidInfo.templateKey, model?.getCreativeId(), host
                )
            )
        }

        // Initialize browser
        browser?.start()

        // Report successful show
        val trackId = model?.getTrackId()
        val creativeId = model?.getCreativeId()
        val riaidId = model?.getRiaid()?.templateKey
        // The success event is sent right after start is called, with the same fields as the
        // failure event; the null msg drops that key from the JSON.
        val json = JSONObject()
        json.put("track_id", trackId)
        json.put("success", 1)
        json.put("msg", null)
        json.put("riaid_id", riaidId)
        json.put("creative_id", creativeId)
        (TrackerRegistry.showTracker as EventDispatcher).report("alliance_page_show_finish", json)
    }

    override fun isBrowserReady(): Boolean {
        return browser != null
    }

    override fun onFinished() {
        Logger.d("AllianceRewardPresenter", "onFinished")
        browser?.finish()
    }

    override fun isAdCompleted(): Boolean {
        // A missing model counts as not completed.
        return (model as InterstitialAdModel?)?.isCompleted() ?: false
    }

    override fun getTrackId(): String? {
        return (model as InterstitialAdModel?)?.getTrackId()
    }
}
