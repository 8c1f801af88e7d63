/*
 * A tracker URL with a float priority that sorts by ascending priority. The two constructors
 * differ only in the type code passed to Tracker, 1 or 2, and the third constructor argument is
 * not used.
 */
package com.tappx.ads;

import java.util.Locale;

public final class PriorityItem extends Tracker implements Comparable {
    
    public final float priority;
    
    public PriorityItem(String url, float priority) {
        super(url, 1);
        this.priority = priority;
    }
    
    @Override
    public final int compareTo(Object other) {
        // Promotes both floats to double, so NaN and signed zero order as Double.compare defines.
        return Double.compare(this.priority, ((PriorityItem) other).priority);
    }
    
    @Override
    public final String toString() {
        // %2f sets a minimum width of 2, not two decimals, so a priority of 1.5 prints as
        // 1.500000.
        return String.format(Locale.US, "%2f: %s", this.priority, url);
    }

    public PriorityItem(String url, float priority, int variant) {
        super(url, 2);
        this.priority = priority;
    }
}
