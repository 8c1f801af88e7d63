/*
 * Wraps a SharedPreferences editor so that each stored value is encrypted and encoded as text
 * while keys stay in plain form. Typed puts turn their value into a string and go through
 * putString, which uses the owner's shared cipher. The remove, clear, commit and apply calls pass
 * straight to the wrapped editor.
 */
package com.tappx.ads;

import android.content.SharedPreferences.Editor;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.util.Set;

public final class EncryptedPrefsEditor implements Editor {
    public final ObfuscatedPreferences owner;
    public final Editor delegate;

    @Override
    public final Editor remove(String key) {
        // Returns this editor, so further calls chained on the result are encrypted too.
        this.delegate.remove(key);
        return this;
    }

    @Override
    public final Editor clear() {
        this.delegate.clear();
        return this;
    }

    @Override
    public final Editor putStringSet(String key, Set values) {
        // String sets are refused; only values that pass through putString can be stored.
        throw new UnsupportedOperationException();
    }

    public EncryptedPrefsEditor(ObfuscatedPreferences preferences, Editor editor) {
        this.owner = preferences;
        this.delegate = editor;
    }

    @Override
    public final boolean commit() {
        return this.delegate.commit();
    }

    @Override
    public final void apply() {
        this.delegate.apply();
    }

    @Override
    public final Editor putString(String key, String value) {
        PrefsObfuscator obfuscator = this.owner.obfuscator;
        String obfuscated;
        synchronized (obfuscator) {
            if (value == null) {
                obfuscated = null;
            } else {
                try {
                    // The key is joined into the plaintext before encryption, so the ciphertext
                    // depends on both key and value. A null value is stored as null without
                    // encryption.
                    obfuscated = ByteEncoding.encode(obfuscator.encryptor.doFinal(
                            ("com.android.vending.licensing.AESObfuscator-1|" + key + value).getBytes("UTF-8")));
                } catch (UnsupportedEncodingException e) {
                    // Both failures are rethrown unchecked, so a put either stores ciphertext or
                    // fails the caller.
                    throw new RuntimeException("Invalid environment", e);
                } catch (GeneralSecurityException e) {
                    throw new RuntimeException("Invalid environment", e);
                }
            }
        }
        this.delegate.putString(key, obfuscated);
        return this;
    }

    @Override
    public final Editor putBoolean(String key, boolean value) {
        return putString(key, String.valueOf(value));
    }

    @Override
    public final Editor putFloat(String key, float value) {
        return putString(key, String.valueOf(value));
    }

    @Override
    public final Editor putInt(String key, int value) {
        // Stored as decimal text, so putInt(key, 42) encrypts "42", and putBoolean writes "true"
        // or "false".
        return putString(key, String.valueOf(value));
    }

    @Override
    public final Editor putLong(String key, long value) {
        return putString(key, String.valueOf(value));
    }
}
