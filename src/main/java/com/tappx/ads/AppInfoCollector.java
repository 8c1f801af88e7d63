/*
 * Gathers the host app's identity, language, store category and the presence of optional ad
 * libraries into one AppInfo value. collectAppInfo reads everything fresh from the Context on each
 * call. Only the collector itself is shared, as a process-wide instance created on first request.
 * Each lookup that can fail falls back to a default instead of throwing, so a result is always
 * built.
 */
package com.tappx.ads;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.lang.reflect.Method;
import java.util.Locale;

public final class AppInfoCollector {
    public static volatile AppInfoCollector instance = null;
    public final Context context;

    public AppInfoCollector(Context context) {
        this.context = context;
    }

    /**
     * Double-checked locking on the volatile field creates a single instance. The Context of the
     * first caller is kept, and the argument of every later call is ignored.
     */
    public static final AppInfoCollector getInstance(Context context) {
        if (instance == null) {
            synchronized (AppInfoCollector.class) {
                if (instance == null) {
                    instance = new AppInfoCollector(context);
                }
            }
        }
        return instance;
    }

    public final AppInfo collectAppInfo() {
        String packageName = context.getPackageName();
        String appName = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        Locale locale = context.getResources().getConfiguration().locale;
        if (locale == null) {
            locale = Locale.getDefault();
        }

        // Only the language code is taken, for example "en" for an English locale; "en-us" is kept
        // only if locale is still null here.
        String countryLanguage = "en-us";
        if (locale != null) {
            countryLanguage = locale.getLanguage();
        }

        // Stays empty if the package cannot be found.
        String version = "";
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }

        // Stays 1 below API 26, where ApplicationInfo.category is not read, and on any lookup
        // failure.
        int category = 1;
        PackageManager packageManager = context.getPackageManager();
        try {
            ApplicationInfo info = packageManager.getApplicationInfo(context.getPackageName(), 0);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Shifts the platform's category values 0 to 8 up by one, so 0 gives 2 and 8 gives
                // 10. Any other value, including the platform's undefined category of -1, falls
                // back to 1.
                switch (info.category) {
                    case 0:
                        category = 2;
                        break;
                    case 1:
                        category = 3;
                        break;
                    case 2:
                        category = 4;
                        break;
                    case 3:
                        category = 5;
                        break;
                    case 4:
                        category = 6;
                        break;
                    case 5:
                        category = 7;
                        break;
                    case 6:
                        category = 8;
                        break;
                    case 7:
                        category = 9;
                        break;
                    case 8:
                        category = 10;
                        break;
                    default:
                        category = 1;
                        break;
                }
            }
        } catch (Exception e) {
            category = 1;
        }

        boolean hasAdMob = false;
        try {
            // Reading this field fails with a LinkageError when the Google Mobile Ads classes are absent
            AdSize[] sizes = AdMobBannerAdapter.supportedSizes;
            Method method;
            try {
                method = AdView.class.getMethod("loadAd", AdRequest.class);
            } catch (Throwable e) {
                method = null;
            }
            // The flag is set only when AdView has the loadAd method and both adapter availability
            // checks pass; if any one fails, it stays false.
            if (method != null && GamInterstitialAdapter.isAvailable() && AdMobAdapter.isAvailable()) {
                hasAdMob = true;
            }
        } catch (LinkageError | RuntimeException e) {
            hasAdMob = false;
        }

        // Reports whether the device's package manager declares this system feature.
        boolean hasUniversalSdk = packageManager.hasSystemFeature("com.google.android.play.feature.HPE_EXPERIENCE");

        return new AppInfo(appName, packageName, version, countryLanguage, category, hasAdMob, hasUniversalSdk);
    }
}
