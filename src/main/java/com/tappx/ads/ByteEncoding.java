/*
 * Encodes bytes as standard Base64 text, with padding and without line breaks.
 */
package com.tappx.ads;

import java.util.Base64;

/**
 * Turns bytes into text that preferences can store.
 */
public final class ByteEncoding {
    private ByteEncoding() {
    }

    public static String encode(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }
}
