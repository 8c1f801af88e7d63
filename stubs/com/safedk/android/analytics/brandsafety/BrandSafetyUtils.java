// Stand-in for the ad-monitoring service's brand-safety hook (not served): it only notes the
// click, as the service would before the intent is launched.
package com.safedk.android.analytics.brandsafety;

import android.content.Intent;
import android.util.Log;

public final class BrandSafetyUtils {
    private BrandSafetyUtils() {
    }

    public static void detectAdClick(Intent intent, String sdkPackage) {
        Log.d("AdMonitor", "ad click by " + sdkPackage + ": " + intent.getData());
    }
}
