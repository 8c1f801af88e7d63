package com.tappx.ads;

/**
 * Preferences whose values pass through an obfuscator.
 */
public final class ObfuscatedPreferences {
    public final PrefsObfuscator obfuscator;

    public ObfuscatedPreferences(PrefsObfuscator obfuscator) {
        this.obfuscator = obfuscator;
    }
}
