/*
 * Reads the skip offset and the event tracking URLs from one VAST XML element, using XmlNodeUtils
 * to walk the DOM.
 */
package com.tappx.ads;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import org.w3c.dom.Node;

/**
 * Represents a Vast element and exposes operations to extract information from it.
 */
public final class VastElement {
    public final Node node;

    public VastElement(Node node) {
        this.node = node;
    }

    /**
     * A missing or blank attribute gives null; otherwise the text is returned trimmed, so "
     * 00:00:05 " becomes "00:00:05".
     */
    public final String getSkipOffset() {
        String skip = XmlNodeUtils.getAttributeValue(node, "skipoffset");
        if (skip == null) {
            return null;
        }

        if (skip.trim().isEmpty()) {
            return null;
        }

        return skip.trim();
    }

    /**
     * Wraps each URL from getTrackingUrls in a Tracker, keeping their order.
     */
    public final ArrayList getTrackers(String event) {
        ArrayList urls = getTrackingUrls(event);
        ArrayList trackers = new ArrayList(urls.size());
        Iterator it = urls.iterator();
        while (it.hasNext()) {
            trackers.add(new Tracker((String) it.next()));
        }
        return trackers;
    }

    public final ArrayList getTrackingUrls(String event) {
        ArrayList urls = new ArrayList();
        // Only the first TrackingEvents child is searched. Without one, the list is empty, never
        // null.
        Node trackingEvents = XmlNodeUtils.findChildNode(this.node, "TrackingEvents", null, null);
        if (trackingEvents != null) {
            Iterator it = XmlNodeUtils.findChildNodes(trackingEvents, "Tracking", "event", Collections.singletonList(event)).iterator();
            while (it.hasNext()) {
                // Tracking elements with no text are skipped.
                String nodeText = XmlNodeUtils.getNodeText((Node) it.next());
                if (nodeText != null) {
                    urls.add(nodeText);
                }
            }
        }
        return urls;
    }
}
