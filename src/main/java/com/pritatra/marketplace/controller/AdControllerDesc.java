/*
 * Settings handed to AdController: the analytics queue and the HTML reward threshold.
 */
package com.pritatra.marketplace.controller;

import com.pritatra.marketplace.analytics.Analytics;

public class AdControllerDesc {
    public Analytics analytics = null;
    public int rewardedThresholdHTML = 0;
}
