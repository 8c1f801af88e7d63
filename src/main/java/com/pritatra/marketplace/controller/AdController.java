/*
 * Drives ad views for three formats: banners, interstitials and rewarded ads. Each load method
 * runs on the activity's UI thread and builds a rendering view whose listener forwards every
 * callback to the caller's AdListener and queues an analytics event tagged with the auction and
 * bid IDs. Banners are kept as an active view plus at most one next view, tracked by
 * _pendingAdsCount. Interstitial and rewarded ads each keep a single view that the tryShow and
 * tryDestroy methods act on. Rewarded ads also run a countdown from display that grants the reward
 * unless the ad is closed first.
 */
package com.pritatra.marketplace.controller;

import android.app.Activity;
import android.os.CountDownTimer;

import com.pritatra.marketplace.analytics.AnalyticsEvent;
import com.pritatra.marketplace.api.exceptions.AdException;
import com.pritatra.marketplace.api.rendering.DisplayView;
import com.pritatra.marketplace.api.rendering.InterstitialView;
import com.pritatra.marketplace.factory.AdResponse;
import com.pritatra.marketplace.rendering.bidding.interfaces.InterstitialViewListener;
import com.pritatra.marketplace.rendering.bidding.listeners.DisplayViewListener;
import com.pritatra.marketplace.rendering.models.AdDetails;
import com.pritatra.marketplace.utils.Logger;

public class AdController {
    /**
     * Supplies the analytics queue that every event goes to, and the HTML reward threshold used
     * when a non-video rewarded ad is shown.
     */
    private final AdControllerDesc _params;

    /**
     * Number of banner loads not yet matched by a tryDestroyBanner call; it decides whether a new
     * banner becomes the active or the next view, and which view a destroy removes.
     */
    private int _pendingAdsCount = 0;
    /**
     * Banner made by the first pending load; it is the one tryDestroyBanner destroys first.
     */
    private DisplayView _activeView = null;
    /**
     * Banner made by a later load while one is active; it is promoted to active when the active
     * one is destroyed.
     */
    private DisplayView _nextView = null;
    /**
     * Set only when the UI-thread task in loadInterstitial runs, not when that method returns, so
     * a tryShowInterstitial call right after a load can still see the earlier value or null.
     */
    private InterstitialView _interstitialView = null;
    /**
     * Set by the UI-thread task in loadRewarded; it is cleared to null when creation throws and by
     * tryDestroyRewarded.
     */
    private InterstitialView _rewardedView = null;
    /**
     * Shared by all rewarded loads: reset on each display and set when the countdown finishes, so
     * a close counts as interrupted only if it comes before the reward.
     */
    private boolean _rewardGranted = false;
    /**
     * Countdown for the rewarded ad on screen, kept so that onAdClosed can cancel it before it
     * grants the reward.
     */
    private CountDownTimer _rewardTimer = null;

    public AdController(AdControllerDesc params) {
        _params = params;
    }

    /**
     * Builds a banner view from the bid and its ad unit configuration; the caller gets the view
     * only through onLoaded(View), since this method returns nothing.
     */
    public void loadBanner(Activity pActivity, AdResponse pAd, AdListener pListener) {
        // runOnUiThread runs the task at once when called on the UI thread and otherwise posts it,
        // so the counter and view fields may change after this method returns.
        pActivity.runOnUiThread(() -> {
            // The view this listener belongs to, set once it is created.
            final DisplayView[] iView = new DisplayView[1];
            DisplayViewListener iListener = new DisplayViewListener() {
                @Override
                public void onAdClicked() {
                    Logger.debug("The 'adView' ad has been clicked.");
                    pListener.onClick();
                    sendEventAdClick(pAd);
                }

                @Override
                public void onAdClosed() {
                    Logger.debug("The 'adView' ad has been closed.");
                    pListener.onClose();
                }

                @Override
                public void onAdDisplayed() {
                    Logger.debug("The 'adView' ad has been displayed.");
                    pListener.onDisplayed();
                    sendEventAdImpression(pAd);
                }

                @Override
                public void onAdFailed(AdException pError) {
                    // The 'ad_fail' fallback applies only when no error object is passed.
                    String iMessage = pError != null ? pError.getMessage() : "ad_fail";
                    Logger.error("The 'adView' ad failed. Error: " + iMessage);
                    pListener.onFailed(iMessage);
                    sendEventOnAdFail(pAd, iMessage);
                }

                @Override
                public void onAdLoaded() {
                    Logger.debug("The 'adView' ad has been loaded.");
                    // Each load passes on its own view, whichever finishes first.
                    pListener.onLoaded(iView[0]);
                    sendEventAdLoad(pAd);
                }
            };

            // The first pending banner becomes the active view; any later one is kept as the next
            // view, and the next view it replaces is destroyed.
            switch (++_pendingAdsCount) {
                // Worked example: the first call raises the count from 0 to 1 and fills
                // _activeView; a second raises it to 2 and fills _nextView; a third raises it to 3
                // and takes the next slot.
                case 1:
                    _activeView = iView[0] = new DisplayView(pActivity, iListener, pAd.adConfig, pAd.bidResponse);
                    break;
                default:
                    if (_nextView != null) {
                        _nextView.destroy();
                    }
                    _nextView = iView[0] = new DisplayView(pActivity, iListener, pAd.adConfig, pAd.bidResponse);
                    break;
            }
        });
    }

    /**
     * Creates one InterstitialView, attaches the listener and starts loading with the bid's
     * configuration; each call replaces the stored interstitial reference.
     */
    public void loadInterstitial(Activity pActivity, AdResponse pAd, AdListener pListener) {
        pActivity.runOnUiThread(() -> {
            InterstitialViewListener iListener = new InterstitialViewListener() {
                @Override
                public void onAdClickThroughClosed(InterstitialView pView) {
                    Logger.debug("The 'interstitial' ad has been closed through click.");
                    pListener.onClickClose();
                }

                @Override
                public void onAdClicked(InterstitialView pView) {
                    Logger.debug("The 'interstitial' ad has been clicked.");
                    pListener.onClick();
                    sendEventAdClick(pAd);
                }

                @Override
                public void onAdClosed(InterstitialView pView) {
                    Logger.debug("The 'interstitial' ad has been closed.");
                    pListener.onClose();
                }

                @Override
                public void onAdCompleted(InterstitialView pView) {
                    Logger.debug("The 'interstitial' ad has been completed.");
                    pListener.onComplete();
                    sendEventAdCompleted(pAd);
                }

                @Override
                public void onAdDisplayed(InterstitialView pView) {
                    Logger.debug("The 'interstitial' ad has been displayed.");
                    pListener.onDisplayed();
                    sendEventAdImpression(pAd);
                }

                @Override
                public void onAdFailed(InterstitialView pView, AdException pError) {
                    String iMessage = pError != null ? pError.getMessage() : "ad_fail";
                    Logger.error("The 'interstitial' ad failed. Error: " + iMessage);
                    pListener.onFailed(iMessage);
                    sendEventOnAdFail(pAd, iMessage);
                }

                @Override
                public void onAdLoaded(InterstitialView pView, AdDetails pDetails) {
                    Logger.debug("The 'interstitial' ad has been loaded.");
                    pListener.onLoaded();
                    sendEventAdLoad(pAd);
                }
            };

            try {
                _interstitialView = new InterstitialView(pActivity);
                _interstitialView.setInterstitialViewListener(iListener);
                _interstitialView.loadAd(pAd.adConfig, pAd.bidResponse);
            } catch (Exception pError) {
                // If creation or loading throws, the view is cleared so tryShowInterstitial
                // returns false, and the listener is told the load failed.
                _interstitialView = null;
                Logger.error("Creating 'interstitial' ad failed: " + pError.getMessage());
                pListener.onFailed(pError.getMessage() != null ? pError.getMessage() : "ad_fail");
            }
        });
    }

    /**
     * Same flow as loadInterstitial, but the view is stored in _rewardedView and the display and
     * close callbacks also manage the reward countdown.
     */
    public void loadRewarded(Activity pActivity, AdResponse pAd, AdListener pListener) {
        pActivity.runOnUiThread(() -> {
            InterstitialViewListener iListener = new InterstitialViewListener() {
                @Override
                public void onAdClickThroughClosed(InterstitialView pView) {
                    Logger.debug("The 'rewarded' ad has been closed through click.");
                    pListener.onClickClose();
                }

                @Override
                public void onAdClicked(InterstitialView pView) {
                    Logger.debug("The 'rewarded' ad has been clicked.");
                    pListener.onClick();
                    sendEventAdClick(pAd);
                }

                @Override
                public void onAdClosed(InterstitialView pView) {
                    Logger.debug("The 'rewarded' ad has been closed.");
                    // Cancelling keeps onFinish from running after the ad is gone, so a closed ad
                    // grants no reward.
                    if (null != _rewardTimer) {
                        _rewardTimer.cancel();
                        _rewardTimer = null;
                    }
                    // Example: with a 5000 ms threshold, closing 3 seconds after display finds
                    // _rewardGranted false and sends 'ad_interrupted'; closing after 6 seconds
                    // finds it true and sends nothing extra.
                    if (!_rewardGranted) {
                        sendEventAdRewardInterrupted(pAd);
                    }
                    pListener.onClose();
                }

                @Override
                public void onAdCompleted(InterstitialView pView) {
                    Logger.debug("The 'rewarded' ad has been completed.");
                    pListener.onComplete();
                    sendEventAdCompleted(pAd);
                }

                @Override
                public void onAdDisplayed(InterstitialView pView) {
                    Logger.debug("The 'rewarded' ad has been displayed.");
                    // Reset before the timer starts so that a reward from an earlier rewarded ad
                    // does not count for this one.
                    _rewardGranted = false;
                    // Video ads wait for the media duration the view reports; HTML ads wait for
                    // the configured threshold, an int widened to long, which CountDownTimer
                    // treats as milliseconds.
                    long iDuration = pAd.isVideo ? pView.getMediaDuration() : _params.rewardedThresholdHTML;
                    // The timer ticks every 1000 ms, but onTick is empty and only onFinish does
                    // any work.
                    _rewardTimer = new CountDownTimer(iDuration, 1000) {
                        public void onTick(long millisUntilFinished) {
                        }

                        public void onFinish() {
                            _rewardGranted = true;
                            pListener.onReward();
                            sendEventAdRewardGranted(pAd);
                        }
                    };
                    _rewardTimer.start();
                    pListener.onDisplayed();
                    sendEventAdImpression(pAd);
                }

                @Override
                public void onAdFailed(InterstitialView pView, AdException pError) {
                    String iMessage = pError != null ? pError.getMessage() : "ad_fail";
                    Logger.error("The 'rewarded' ad failed. Error: " + iMessage);
                    pListener.onFailed(iMessage);
                    sendEventOnAdFail(pAd, iMessage);
                }

                @Override
                public void onAdLoaded(InterstitialView pView, AdDetails pDetails) {
                    Logger.debug("The 'rewarded' ad has been loaded.");
                    pListener.onLoaded();
                    sendEventAdLoad(pAd);
                }
            };

            try {
                _rewardedView = new InterstitialView(pActivity);
                _rewardedView.setInterstitialViewListener(iListener);
                _rewardedView.loadAd(pAd.adConfig, pAd.bidResponse);
            } catch (Exception pError) {
                // The view is cleared so tryShowRewarded returns false, and the listener is told
                // the load failed.
                _rewardedView = null;
                Logger.error("Creating 'rewarded' ad failed: " + pError.getMessage());
                pListener.onFailed(pError.getMessage() != null ? pError.getMessage() : "ad_fail");
            }
        });
    }

    /**
     * Removes the oldest banner and reports whether one was destroyed. Trace: after two loads the
     * count is 2, so the active view is destroyed, the next view becomes active and the count
     * drops to 1. A second call destroys that view and leaves 0. A third call returns false and
     * changes nothing.
     */
    public boolean tryDestroyBanner() {
        boolean iResult = false;
        if (_pendingAdsCount > 0) {
            // Counts above 2 match no case: no view is destroyed, the result stays false and only
            // the counter drops.
            switch (_pendingAdsCount) {
                case 2:
                    _activeView.destroy();
                    _activeView = _nextView;
                    _nextView = null;
                    iResult = true;
                    break;
                case 1:
                    _activeView.destroy();
                    _activeView = null;
                    iResult = true;
                    break;
            }
            _pendingAdsCount--;
        }
        return iResult;
    }

    /**
     * Destroys and drops the interstitial view; returns false when none is stored, including after
     * a creation that threw.
     */
    public boolean tryDestroyInterstitial() {
        boolean iResult = false;
        if (_interstitialView != null) {
            _interstitialView.destroy();
            _interstitialView = null;
            iResult = true;
        }
        return iResult;
    }

    /**
     * Same as tryDestroyInterstitial, for the rewarded view.
     */
    public boolean tryDestroyRewarded() {
        boolean iResult = false;
        if (_rewardedView != null) {
            _rewardedView.destroy();
            _rewardedView = null;
            iResult = true;
        }
        return iResult;
    }

    /**
     * Returns true whenever a view is stored, without checking that onLoaded has fired. A positive
     * media duration picks the video presentation; a duration of 0 or less shows the creative from
     * the root instead.
     */
    public boolean tryShowInterstitial() {
        boolean iResult = false;
        if (_interstitialView != null) {
            if (_interstitialView.getMediaDuration() > 0) {
                _interstitialView.showVideoAsInterstitial();
            } else {
                _interstitialView.showAsInterstitialFromRoot();
            }
            iResult = true;
        }
        return iResult;
    }

    /**
     * Makes the same choice as tryShowInterstitial; for rewarded ads the display callback then
     * starts the reward countdown.
     */
    public boolean tryShowRewarded() {
        boolean iResult = false;
        if (_rewardedView != null) {
            if (_rewardedView.getMediaDuration() > 0) {
                _rewardedView.showVideoAsInterstitial();
            } else {
                _rewardedView.showAsInterstitialFromRoot();
            }
            iResult = true;
        }
        return iResult;
    }

    /**
     * Analytics
     */

    private void sendEventAdClick(AdResponse pAd) {
        // Every event helper here follows this shape: one named event with the auction and bid
        // IDs, queued on the analytics object from the descriptor.
        AnalyticsEvent iEvent = new AnalyticsEvent("ad_click");
        iEvent.put("auction_id", pAd.auctionID);
        iEvent.put("bid_id", pAd.bidID);
        _params.analytics.enqueue(iEvent);
    }

    private void sendEventAdCompleted(AdResponse pAd) {
        AnalyticsEvent iEvent = new AnalyticsEvent("ad_complete");
        iEvent.put("auction_id", pAd.auctionID);
        iEvent.put("bid_id", pAd.bidID);
        _params.analytics.enqueue(iEvent);
    }

    private void sendEventAdImpression(AdResponse pAd) {
        AnalyticsEvent iEvent = new AnalyticsEvent("ad_impression");
        iEvent.put("auction_id", pAd.auctionID);
        iEvent.put("bid_id", pAd.bidID);
        _params.analytics.enqueue(iEvent);
    }

    private void sendEventAdLoad(AdResponse pAd) {
        AnalyticsEvent iEvent = new AnalyticsEvent("ad_load");
        iEvent.put("auction_id", pAd.auctionID);
        iEvent.put("bid_id", pAd.bidID);
        _params.analytics.enqueue(iEvent);
    }

    private void sendEventAdRewardGranted(AdResponse pAd) {
        // Sent from the countdown's onFinish, so at most once per timer.
        AnalyticsEvent iEvent = new AnalyticsEvent("reward_granted");
        iEvent.put("auction_id", pAd.auctionID);
        iEvent.put("bid_id", pAd.bidID);
        _params.analytics.enqueue(iEvent);
    }

    private void sendEventAdRewardInterrupted(AdResponse pAd) {
        // Sent only from onAdClosed when the countdown had not yet granted the reward.
        AnalyticsEvent iEvent = new AnalyticsEvent("ad_interrupted");
        iEvent.put("auction_id", pAd.auctionID);
        iEvent.put("bid_id", pAd.bidID);
        _params.analytics.enqueue(iEvent);
    }

    private void sendEventOnAdFail(AdResponse pAd, String pErrorMessage) {
        AnalyticsEvent iEvent = new AnalyticsEvent("ad_fail");
        iEvent.put("bid_id", pAd.bidID);
        iEvent.put("auction_id", pAd.auctionID);
        // Only the failure event adds a third field, the same message the listener received.
        iEvent.put("error_message", pErrorMessage);
        _params.analytics.enqueue(iEvent);
    }
}
