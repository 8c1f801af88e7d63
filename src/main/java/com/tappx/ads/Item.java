/*
 * Exposes a public pending flag, also read through a final accessor.
 */
package com.tappx.ads;

/**
 * One item of a collection, pending until it is ready.
 */
public class Item {
    public boolean pending;

    public final boolean isPending() {
        return pending;
    }
}
