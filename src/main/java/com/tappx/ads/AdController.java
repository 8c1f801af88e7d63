/*
 * Pairs an ad with the public listener that receives its events.
 */
package com.tappx.ads;

/**
 * An ad and the app's listener for it.
 */
public class AdController {
    public AdEventListener listener;
}
