/*
 * Saves privacy and consent settings into SharedPreferences under fixed keys. Each setter writes
 * one value with an asynchronous apply.
 */
package com.tappx.ads;

import android.content.SharedPreferences;

public final class PrivacyPrefs {
    public final SharedPreferences prefs;

    public PrivacyPrefs(SharedPreferences sharedPreferences) {
        this.prefs = sharedPreferences;
    }

    /**
     * Null removes the stored flag, so an unset value can be told apart from false.
     */
    public final void setGdprApplies(Boolean applies) {
        SharedPreferences.Editor edit = this.prefs.edit();

        if (applies == null) {
            edit.remove("tappx_privacy_gdpr_applies");
        } else {
            edit.putBoolean("tappx_privacy_gdpr_applies", applies);
        }
        edit.apply();
    }

    /**
     * The same null-means-remove rule applies to any integer key the caller chooses.
     */
    public final void putOptionalInt(String key, Integer value) {
        SharedPreferences.Editor edit = this.prefs.edit();

        if (value == null) {
            edit.remove(key);
        } else {
            edit.putInt(key, value);
        }
        edit.apply();
    }

    /**
     * The string setters write their value as given, with no null check or validation.
     */
    public final void setGppSid(String value) {
        this.prefs.edit().putString("tappx_privacy_gpp_sid", value).apply();
    }

    public final void setGpp(String value) {
        this.prefs.edit().putString("tappx_privacy_gpp", value).apply();
    }

    public final void setUsPrivacyString(String value) {
        this.prefs.edit().putString("tappx_usprivacy_string", value).apply();
    }

    public final void setGdprConsent(String value) {
        this.prefs.edit().putString("tappx_privacy_gdpr_consent", value).apply();
    }
}
