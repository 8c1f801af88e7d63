/*
 * Asks the package manager whether any activity resolves an intent, passing no query flags.
 */
package com.tappx.ads;

import android.content.Context;
import android.content.Intent;

public final class IntentUtils {
    private IntentUtils() {
    }

    /** True when some activity can take the intent. */
    public static boolean canHandle(Context context, Intent intent) {
        // An empty match list gives false.
        return !context.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
    }
}
