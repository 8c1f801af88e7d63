/*
 * Turns a VAST XML response into one VastAd, following wrapper ads through nested fetches and
 * reporting failures to Error tracking URLs. parseVast reads every Ad element in document order
 * and skips those whose sequence is 2 or more. It first tries an InLine ad: it picks a media file
 * per creative, builds the ad, and returns it if the ad has impressions. Otherwise it follows a
 * Wrapper: it fetches the VASTAdTagURI with fetchUrl, parses the fetched body recursively, and
 * merges the wrapper's impressions, creatives and trackings into the nested result. redirectCount
 * is shared by all nested calls on one instance and caps the fetches against maxRedirects.
 */
package com.tappx.ads;

import android.content.Context;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Parses and extracts data from VAST ad responses obtained from the ad server.
 */
public final class VastParser extends VastParserBase {

    public final VastAdConfig adConfig;
    /**
     * Counts fetches across the whole chain of nested parseVast calls on this instance; parseVast
     * does not reset it.
     */
    public int redirectCount;
    /**
     * fetchUrl returns null without fetching once this many fetches have been made, e.g. the sixth
     * wrapper fetch under the default of 5.
     */
    public int maxRedirects = 5;

    public VastParser(Context context, UrlBuilder urlBuilder, VastAdConfig adConfig) {
        super(context, urlBuilder);
        this.adConfig = adConfig;
    }

    /**
     * Parses the received Vast response
     *
     * @param vastResponse String representing a VAST ad
     * @param errorTrackers List of urls obtained from "Error" elements in previous VAST
     * @return VastAd representation of the response
     */
    public final VastAd parseVast(String vastResponse, ArrayList<String> errorTrackers) {

        XmlDocument document = new XmlDocument();
        try {

            document.parse(vastResponse);
        } catch (Exception e) {

            TappxLog.log(Level.FINE, "Parse failed", e);
            ErrorTracker.track(errorTrackers, 1, null, null, context);
            return null;
        }

        List<AdElement> adElements = new ArrayList<>();
        Document xmlDocument = document.document;
        // With no parsed document the ad list stays empty and the loop below does nothing.
        if (xmlDocument != null) {
            NodeList adNodes = xmlDocument.getElementsByTagName("Ad");
            for (int i = 0; i < adNodes.getLength(); i++) {
                adElements.add(new AdElement(adNodes.item(i)));
            }
        }

        // Error URLs come from the document itself here; code 3 is sent when this call is inside a
        // redirect chain, and code 6 at the top level.
        if (adElements.isEmpty() && document.getError() != null) {

            ErrorTracker.track(Collections.singletonList(document.getError()), redirectCount > 0? 3: 6, null, null, context);
            return null;
        }

        boolean rejected = false;
        for (AdElement adElement : adElements) {

            String sequenceValue = XmlNodeUtils.getAttributeValue(adElement.node, "sequence");
            if (!TextUtils.isEmpty(sequenceValue)) {
                try {
                    // A non-numeric sequence falls into the catch and is treated like a
                    // first-sequence ad.
                    int sequence = Integer.parseInt(sequenceValue);
                    // Only the first sequence is supported
                    if (sequence >= 2) {
                        continue;
                    }
                } catch (NumberFormatException ignored) { }
            }

            AdNode adNode;
            Node inlineElement = XmlNodeUtils.findChildNode(adElement.node, "InLine", null, null);
            if (inlineElement != null) {
                // Only an InLine child yields an ad here; an Ad that has only a Wrapper is handled
                // further down.
                adNode = new InlineAdNode(inlineElement);
            } else {
                adNode = null;
            }

            VastAd vastAd = null;
            if (adNode != null) {

                // Creatives are tried in order, and the loop stops at the first one that has a
                // usable media file.
                for (VastElement vastElement : adNode.getCreatives()) {

                    List<MediaFile> mediaFiles = new ArrayList<>();
                    Node mediaFilesElement = XmlNodeUtils.findChildNode(vastElement.node, "MediaFiles", null, null);
                    if (mediaFilesElement != null) {
                        for (Node node : XmlNodeUtils.findChildNodes(mediaFilesElement, "MediaFile", null, null)) {
                            mediaFiles.add(new MediaFile(node));
                        }
                    }

                    // Get the best match asset using aspect ratio distance
                    String bestURL = null;
                    // The starting score is infinite, so the first file with valid dimensions
                    // always wins at first; later files replace it only with a strictly smaller
                    // distance, so ties keep the earlier file, e.g. distances 0.2, 0.1, 0.1 pick
                    // the second file.
                    double bestScore = Double.POSITIVE_INFINITY;

                    for (Iterator<MediaFile> it = new ArrayList<>(mediaFiles).iterator(); it.hasNext();) {

                        MediaFile mediaFile = it.next();

                        String type = XmlNodeUtils.getAttributeValue(mediaFile.node, "type");
                        String url = XmlNodeUtils.getNodeText(mediaFile.node);

                        // Remove invalid resources
                        if (!VastAdConfig.mimeTypes.contains(type) || url == null) {
                            it.remove();
                            continue;
                        }

                        Integer width = XmlNodeUtils.getIntAttribute(mediaFile.node, "width");
                        Integer height = XmlNodeUtils.getIntAttribute(mediaFile.node, "height");

                        // Skip if width or height is invalid
                        if (width == null || width <= 0 || height == null || height <= 0) {
                            continue;
                        }

                        double distance = adConfig.getAspectDistance(width, height);
                        if (distance < bestScore) {

                            bestURL = url;
                            bestScore = distance;
                        }
                    }

                    // A creative with no candidate is skipped and the next creative is tried.
                    if (bestURL == null) {
                        continue;
                    }

                    VastAd partialAd = new VastAd();

                    List<Tracker> list = new ArrayList<>();
                    // Impression URLs are read from the InLine node, not from the creative, and
                    // empty ones are dropped.
                    for (Node node : XmlNodeUtils.findChildNodes(adNode.node, "Impression", null, null)) {

                        String textContent = XmlNodeUtils.getNodeText(node);
                        if (!TextUtils.isEmpty(textContent)) {
                            list.add(new Tracker(textContent));
                        }
                    }

                    partialAd.impressions.addAll(list);
                    applyCreative(vastElement, partialAd);
                    Node videoClicksElement = XmlNodeUtils.findChildNode(vastElement.node, "VideoClicks", null, null);
                    partialAd.clickThrough = videoClicksElement == null? null: XmlNodeUtils.getNodeText(XmlNodeUtils.findChildNode(videoClicksElement, "ClickThrough", null, null));

                    // Fill the final parts of vastAd with info available in InLineAd node
                    partialAd.mediaUrl = bestURL;

                    // ...trackings
                    ArrayList<CreativeEntry> trackingEntries = adNode.getTrackingEvents();
                    // Tracking events of the ad node are added for kind 1 and then for kind 2.
                    adConfig.addEvents(partialAd, trackingEntries, 1);
                    adConfig.addEvents(partialAd, trackingEntries, 2);

                    partialAd.trackers = mergeTrackers(trackingEntries);

                    // Fill vastAd with the accumulated errorTrackers
                    errorTrackers.addAll(adNode.getErrors());
                    partialAd.errors.addAll(errorTrackers);

                    applyNode(adNode, partialAd);

                    vastAd = partialAd;
                    break;
                }
            }

            // An InLine ad without impressions is not returned; it is marked as rejected and the
            // next Ad element is tried.
            if (vastAd != null && vastAd.impressions.isEmpty()) {

                rejected = true;
                continue;
            }

            // The first accepted ad ends the whole parse, and later Ad elements are not read.
            if (vastAd != null) {
                return vastAd;
            }

            AdNode wrapperNode;
            Node wrapperElement = XmlNodeUtils.findChildNode(adElement.node, "Wrapper", null, null);
            if (wrapperElement != null) {
                wrapperNode = new WrapperAdNode(wrapperElement);
            } else {
                wrapperNode = null;
            }
            if (wrapperNode == null) {
                continue;
            }

            // errorTrackers from previous levels first, then the ones of this wrapper
            ArrayList<String> ownErrorTrackers = new ArrayList<>(errorTrackers);
            ownErrorTrackers.addAll(wrapperNode.getErrors());

            // Fetch the next ad document from the wrapper's URI
            String nextUrl = null;
            Node nextUrlNode = XmlNodeUtils.findChildNode(wrapperNode.node, "VASTAdTagURI", null, null);
            String textContent = XmlNodeUtils.getNodeText(nextUrlNode);
            if (textContent != null) {
                try {

                    // The fetched body, not the URL, is what gets parsed next; fetchUrl returns
                    // null without throwing when the fetch limit is reached.
                    nextUrl = fetchUrl(textContent);
                } catch (Exception e) {

                    TappxLog.log(Level.FINE, "Invalid redirect", e);
                    // A failed fetch reports code 2 only when there is at least one Error URL to
                    // send it to.
                    if (!ownErrorTrackers.isEmpty()) {

                        ErrorTracker.track(ownErrorTrackers, 2, null, null, context);
                    }
                }
            }

            // Recursion: the nested parse handles its own Ad elements, wrappers and error
            // reporting with the combined Error URL list.
            VastAd wrappedVastAd = nextUrl != null? parseVast(nextUrl, ownErrorTrackers): null;
            // A wrapper whose chain gives no ad is skipped, and the next Ad element is tried.
            if (wrappedVastAd == null) {
                continue;
            }

            List<Tracker> list = new ArrayList<>();
            for (Node node : XmlNodeUtils.findChildNodes(wrapperNode.node, "Impression", null, null)) {
                String impressionUrl = XmlNodeUtils.getNodeText(node);
                if (!TextUtils.isEmpty(impressionUrl)) {
                    list.add(new Tracker(impressionUrl));
                }
            }

            // Wrapper impressions are added after those of the nested ad, so both sets are
            // tracked.
            wrappedVastAd.impressions.addAll(list);
            for (VastElement vastElement : wrapperNode.getCreatives()) {
                applyCreative(vastElement, wrappedVastAd);
            }

            applyNode(wrapperNode, wrappedVastAd);
            ArrayList<CreativeEntry> wrapperTrackingEntries = wrapperNode.getTrackingEvents();
            // When the nested ad already has trackings of both kinds, companion entries of the
            // wrapper are merged into the existing trackings; otherwise new trackings are built
            // from the wrapper entries.
            if (!wrappedVastAd.primaryTrackings.isEmpty() && !wrappedVastAd.secondaryTrackings.isEmpty()) {

                MediaTracking secondaryTracking = wrappedVastAd.getTracking(2);
                MediaTracking primaryTracking = wrappedVastAd.getTracking(1);

                if (secondaryTracking != null && primaryTracking != null) {

                    // Iterate over the trackings and append the anonymous companion to companion trackings
                    for (CreativeEntry creativeEntry : wrapperTrackingEntries) {

                        // Check if it's an anonymous companion
                        if (TextUtils.isEmpty(XmlNodeUtils.getNodeText(XmlNodeUtils.findChildNode(creativeEntry.element.node, "StaticResource", null, null))) && TextUtils.isEmpty(XmlNodeUtils.getNodeText(XmlNodeUtils.findChildNode(creativeEntry.element.node, "HTMLResource", null, null))) && TextUtils.isEmpty(XmlNodeUtils.getNodeText(XmlNodeUtils.findChildNode(creativeEntry.element.node, "IFrameResource", null, null)))) {
                            secondaryTracking.trackUrls.addAll(creativeEntry.getTrackUrls());
                            secondaryTracking.eventUrls.addAll(creativeEntry.getEventUrls());
                            primaryTracking.trackUrls.addAll(creativeEntry.getTrackUrls());
                            primaryTracking.eventUrls.addAll(creativeEntry.getEventUrls());
                        }
                    }
                }
            } else {

                MediaTracking primaryTracking = createTracking(wrapperTrackingEntries, 1, false);
                MediaTracking secondaryTracking = createTracking(wrapperTrackingEntries, 2, false);
                // createTracking may return null, e.g. when there are no matching entries, and a
                // null result is not added.
                if (primaryTracking != null) {
                    wrappedVastAd.primaryTrackings.add(primaryTracking);
                }
                if (secondaryTracking != null) {
                    wrappedVastAd.secondaryTrackings.add(secondaryTracking);
                }
            }
            // Trackers from the wrapper are used only when the nested ad has none, so the nested
            // ad's trackers take precedence.
            if (wrappedVastAd.trackers.isEmpty()) {
                wrappedVastAd.trackers = mergeTrackers(wrapperTrackingEntries);
            }
            return wrappedVastAd;
        }

        // Code 1 is reported only when some InLine ad was rejected for lacking impressions;
        // otherwise no usable ad gives null without any report.
        if (rejected) {

            ErrorTracker.track(errorTrackers, 1, null, null, context);
            return null;
        }

        return null;
    }

    public final String fetchUrl(String url) throws IOException {

        String result = null;

        // The limit check comes before the count is raised, so the count never goes past the
        // limit.
        if (redirectCount >= maxRedirects) {
            return result;
        }

        // The count is raised before connecting, so fetches that fail still use up the limit.
        ++redirectCount;
        HttpURLConnection conn = null;
        InputStream inputStream = null;
        try {

            conn = HttpFactory.openConnection(url);
            inputStream = new BufferedInputStream(conn.getInputStream());

            // The bytes are gathered first and decoded once, so a character split across two
            // reads stays whole.
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int b = 0;
            // b starts at 0, so the first write adds nothing. Reading continues until read
            // returns -1 at end of stream.
            while (b != -1) {

                body.write(buffer, 0, b);
                b = inputStream.read(buffer);
            }

            inputStream.close();
            // ByteArrayOutputStream.toString() decodes the bytes with the platform default
            // charset.
            result = body.toString();

        } finally {

            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception ignored) { }
            }

            if (conn != null) {
                conn.disconnect();
            }
        }

        return result;
    }
}
