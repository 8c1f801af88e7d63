/*
 * Stores one Cipher reference at construction; the final field means it is never replaced.
 */
package com.tappx.ads;

import javax.crypto.Cipher;

/**
 * Holds the cipher, set up for encryption, that preference values pass through.
 */
public final class PrefsObfuscator {
    public final Cipher encryptor;

    public PrefsObfuscator(Cipher encryptor) {
        this.encryptor = encryptor;
    }
}
