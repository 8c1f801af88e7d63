/*
 * Routes an ad's actions and tracking events. dispatchActions walks a list of actions, stops at
 * the first one that claims the event, and otherwise ends with callback.finish(). handleEvent
 * picks a rule set for event 1 or 2 from adConfig, counts each occurrence in counts, and sends the
 * rule's tracking requests through eventSink. Both methods read the public fields adConfig and
 * callback, and dispatchActions dereferences callback on every path, so callback has to be set
 * first. counts keeps a total per event for the life of the dispatcher.
 */
package com.tappx.ads;

import android.content.Context;
import android.util.SparseArray;
import android.util.SparseIntArray;

import java.util.ArrayList;
import java.util.Iterator;

// Handles the ad's actions and events.
public final class AdEventDispatcher {

    public AdInteractionConfig adConfig;
    public AdActionCallback callback;
    public final SparseArray listeners = new SparseArray<>();
    /**
     * Occurrence count per event id, raised on every handleEvent call that finds an enabled rule,
     * including calls past maxCount.
     */
    public final SparseIntArray counts = new SparseIntArray();
    public final EventTracker eventSink;

    public AdEventDispatcher(EventTracker sink) {
        this.eventSink = sink;
    }

    // Runs the given actions until one of them handles the event.
    public final void dispatchActions(ArrayList actions) {
        // A null list means there is no action to try, so the callback finishes at once.
        if(actions == null) {
            callback.finish();
        } else {
            Iterator iterator = actions.iterator();

            while(iterator.hasNext()) {
                AdAction action = (AdAction)iterator.next();
                boolean shouldStop = false;
                // Ordinal 2 opens a link, 3 finishes immediately and 4 asks the callback; any
                // other ordinal leaves shouldStop false and moves on to the next action.
                switch(action.ordinal()) {
                    case 2:
                        AdViewController target = callback.controller;
                        AdInteractionConfig config = target.config;
                        if(config == null) {
                            break;
                        }

                        String targetUrl = config.url;
                        // A configured url is opened in the background and ends dispatch without
                        // calling finish; config.target is consulted only when url is null.
                        if(targetUrl != null) {
                            Context context = target.view.getContext();
                            HttpUtil.execute(new OpenUrlTask(context), new String[]{targetUrl});
                            return;
                        }

                        if(config.target == null) {
                            break;
                        }

                        shouldStop = UrlOpener.launch(target.view.getContext());
                        break;
                    case 3:
                        callback.finish();
                        return;
                    case 4:
                        shouldStop = callback.tryHandle();
                }

                if(shouldStop) {
                    return;
                }
            }

            // Reached when no action stopped the loop, including when the list is empty.
            callback.finish();
        }
    }

    // Fires an event according to a rule.
    public final boolean handleEvent(int event) {
        EventRule rule = null;
        EventRules rules = null;
        if(adConfig != null) {
            if(event == 1) {
                rules = adConfig.primaryRules;
            } else if(event == 2) {
                rules = adConfig.secondaryRules;
            }
        }

        if(rules != null) {
            rule = rules.rule;
        }

        // If a rule fires the event:
        if(rule != null && rule.enabled) {
            // Counts the event's occurrences.
            int count = this.counts.get(event);
            this.counts.put(event, count + 1);
            // count is the value before this increment, so with maxCount 2 the calls at count 0
            // and 1 fire and the third call returns false.
            if(rule.maxCount <= count) {
                return false;
            }

            TrackingAction action = rule.trackingAction;
            if(action != null) {
                // Sends the tracking requests according to the rule's mode.
                int mode = action.mode;
                // Mode 1 tracks on every firing, mode 2 only on the first (count 0), mode 3 on the
                // first two (count 0 or 1), and mode 4 or any other value never; e.g. under mode 3
                // the third event still returns true but sends nothing.
                if(mode != 4 && (mode == 2 && count <= 0 || mode == 3 && count <= 1 || mode == 1)) {
                    ArrayList requests = action.requests;
                    if(!requests.isEmpty()) {
                        Iterator iterator = requests.iterator();

                        while(iterator.hasNext()) {
                            TrackingRequest request = (TrackingRequest)iterator.next();
                            ((DefaultEventTracker) this.eventSink).track(request);
                        }
                    }
                }
            }

            // True means the rule accepted the event, whether or not any request was sent.
            return true;
        }

        return false;
    }
}
