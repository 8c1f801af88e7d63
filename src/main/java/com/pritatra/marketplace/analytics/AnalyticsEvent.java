/*
 * Holds an event name and its values in a LinkedHashMap; putting an existing key again replaces
 * its value but keeps its first position.
 */
package com.pritatra.marketplace.analytics;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A named event and its values, in the order they were put.
 */
public class AnalyticsEvent {
    public final String name;
    public final Map<String, Object> values = new LinkedHashMap<>();

    public AnalyticsEvent(String pName) {
        this.name = pName;
    }

    public void put(String pKey, Object pValue) {
        values.put(pKey, pValue);
    }
}
