/*
 * Turns a URL string into a Uri off the main thread, then on the main thread opens it with a view
 * intent if some activity can handle it. The task ends without action for a null string or an
 * about: URL, and a missing activity is ignored.
 */
package com.tappx.ads;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import com.safedk.android.analytics.brandsafety.BrandSafetyUtils;
import com.safedk.android.utils.Logger;

/**
 * Parses a URL in the background and opens it with a view intent.
 */
public final class OpenUrlTask extends AsyncTask {
    public final Context context;

    public OpenUrlTask(Context context) {
        this.context = context;
    }

    @Override
    public final Object doInBackground(Object[] params) {
        // Only the first parameter is used.
        String target = ((String[]) params)[0];
        if (target != null) {
            return Uri.parse(target);
        }
        return null;
    }

    @Override
    public final void onPostExecute(Object result) {
        Uri uri = (Uri) result;
        if (uri == null || "about".equalsIgnoreCase(uri.getScheme())) {
            return;
        }
        String scheme = uri.getScheme();
        // The http and https URLs and every other scheme go through the same can-handle check and
        // view intent.
        if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            if (IntentUtils.canHandle(this.context, intent)) {
                if (!(this.context instanceof Activity)) {
                    // Android requires a new task when an activity is started from a context that
                    // is not an Activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                try {
                    startActivitySafely(this.context, intent);
                } catch (ActivityNotFoundException ex) {
                    // ignore
                }
            }
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            if (IntentUtils.canHandle(this.context, intent)) {
                if (!(this.context instanceof Activity)) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                try {
                    startActivitySafely(this.context, intent);
                } catch (ActivityNotFoundException ex) {
                    // ignore
                }
            }
        }
    }

    /**
     * A null intent is ignored. Otherwise the intent is reported to BrandSafetyUtils as an ad
     * click before the activity starts, and a missing activity reaches the caller as
     * ActivityNotFoundException.
     */
    public static void startActivitySafely(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        BrandSafetyUtils.detectAdClick(intent, "com.tappx");
        context.startActivity(intent);
    }
}
