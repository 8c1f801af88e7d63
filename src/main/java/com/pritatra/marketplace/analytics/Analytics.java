/*
 * A single-method sink, so callers can pass a lambda that receives each event.
 */
package com.pritatra.marketplace.analytics;

/**
 * The analytics sink that the library's caller hands in; events are queued for it to send.
 */
public interface Analytics {
    void enqueue(AnalyticsEvent pEvent);
}
