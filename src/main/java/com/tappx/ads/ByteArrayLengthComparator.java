/*
 * Sorts byte arrays by ascending length; subtracting two lengths cannot overflow, since neither is
 * ever negative.
 */
package com.tappx.ads;

import java.util.Comparator;

/**
 * Orders byte arrays by length, shortest first.
 */
public final class ByteArrayLengthComparator implements Comparator<byte[]> {
    @Override
    public final int compare(byte[] first, byte[] second) {
        return first.length - second.length;
    }
}
