/*
 * Pairs a tracker URL with an integer type; the one-argument constructor uses type 1.
 */
package com.tappx.ads;

/**
 * A URL that is called when an ad event happens, and the kind of tracker it is.
 */
public class Tracker {
    public final String url;
    public final int type;

    public Tracker(String url) {
        this(url, 1);
    }

    public Tracker(String url, int type) {
        this.url = url;
        this.type = type;
    }
}
