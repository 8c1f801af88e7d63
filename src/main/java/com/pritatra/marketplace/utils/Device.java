/*
 * Reports facts about the device; for now that is only the orientation, taken from the system
 * configuration.
 */
package com.pritatra.marketplace.utils;

import android.content.res.Configuration;
import android.content.res.Resources;

/**
 * Facts about the device the ads are requested for.
 */
public final class Device {
    public enum Orientation {
        PORTRAIT,
        LANDSCAPE
    }

    private Device() {
    }

    /** The device's current orientation. */
    public static Orientation getOrientation() {
        // Resources.getSystem() gives the system-wide configuration, not one that an activity may
        // override.
        final int iOrientation = Resources.getSystem().getConfiguration().orientation;
        // Anything other than landscape, including an undefined orientation, is reported as
        // portrait.
        return iOrientation == Configuration.ORIENTATION_LANDSCAPE ? Orientation.LANDSCAPE : Orientation.PORTRAIT;
    }
}
