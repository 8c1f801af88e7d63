/*
 * Plain JUnit tests for helpers that need no Android runtime. They cover an adapter forwarding ad
 * callbacks to its controller's listener, a size-bounded byte buffer pool, a CPU frequency file
 * reader with per-core caches, and an output stream that records write failures on its cache
 * editor instead of throwing. They also cover an item collection, sortable priority items and VAST
 * XML node lookups. Tests read package-visible fields such as totalSize, the frequency caches and
 * hasErrors to check internal state directly. Files come from a TemporaryFolder that JUnit deletes
 * after each test.
 */
package com.tappx.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Node;

/** The helpers that need no Android runtime. */
public class HelpersTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void adCallbackAdapterForwardsToOwnersListener() {
        // heard records each forwarded call in order.
        List<String> heard = new ArrayList<>();
        AdController controller = new AdController();
        AdCallbackAdapter adapter = new AdCallbackAdapter(controller);
        // With no listener set, callbacks are dropped without error.
        adapter.onLoaded();
        adapter.onError();
        assertTrue(heard.isEmpty());

        controller.listener = new AdEventListener() {
            // onAdLoaded receives the controller itself, checked by identity.
            @Override public void onAdLoaded(AdController c) { heard.add("loaded:" + (c == controller)); }
            @Override public void onAdFailed(int code) { heard.add("failed:" + code); }
            @Override public void onAdImpression() { heard.add("impression"); }
            @Override public void onAdClicked() { heard.add("clicked"); }
            @Override public void onAdClosed() { heard.add("closed"); }
        };
        adapter.onLoaded();
        // onError and onFailed both report failure code 4, and onRewarded forwards nothing, so
        // seven calls give six entries.
        adapter.onError();
        adapter.onFailed();
        adapter.onImpression();
        adapter.onClicked();
        adapter.onClosed();
        adapter.onRewarded();
        assertEquals(Arrays.asList("loaded:true", "failed:4", "failed:4", "impression", "clicked", "closed"), heard);
    }

    @Test
    public void byteArrayPoolReusesFittingBuffersAndEvictsOldest() {
        // getBuffer hands back the smallest pooled buffer at least as large as the request, or
        // else allocates a new one of exactly the requested size.
        ByteArrayPool pool = new ByteArrayPool();
        byte[] small = new byte[100];
        byte[] medium = new byte[1000];
        pool.releaseBuffer(medium);
        pool.releaseBuffer(small);
        // A request for 50 bytes takes the 100-byte buffer before the 1000-byte one, even though
        // the larger was released first.
        assertSame(small, pool.getBuffer(50));
        assertSame(medium, pool.getBuffer(50));
        // The pool is empty now, so 2000 bytes are freshly allocated; totalSize counts only pooled
        // bytes.
        assertEquals(2000, pool.getBuffer(2000).length);
        assertEquals(0, pool.totalSize);

        // A 5000-byte buffer is not kept at all.
        pool.releaseBuffer(new byte[5000]);
        assertEquals(0, pool.totalSize);
        byte[] first = new byte[3000];
        byte[] second = new byte[2000];
        pool.releaseBuffer(first);
        // Releasing 2000 bytes while 3000 are pooled pushes out the older 3000-byte buffer,
        // leaving 2000 pooled.
        pool.releaseBuffer(second);
        assertEquals(2000, pool.totalSize);
        assertSame(second, pool.getBuffer(1500));
        // The 3000-byte buffer was evicted, so a 2500-byte request gets a new array.
        assertTrue(pool.getBuffer(2500) != first);
    }

    @Test
    public void cpuFreqReaderReadsFirstLineAndCachesPerCore() throws IOException {
        File freq = folder.newFile();
        // Only the first line is parsed; the "42" after it is ignored.
        Files.writeString(freq.toPath(), "1800000\n42\n");
        assertEquals(1800000f, CpuFreqReader.readFloatFromFile(freq.getPath()), 0f);
        // An empty file, non-numeric text and a missing file all yield 0 rather than throwing.
        Files.writeString(freq.toPath(), "");
        assertEquals(0f, CpuFreqReader.readFloatFromFile(freq.getPath()), 0f);
        Files.writeString(freq.toPath(), "fast\n");
        assertEquals(0f, CpuFreqReader.readFloatFromFile(freq.getPath()), 0f);
        assertEquals(0f, CpuFreqReader.readFloatFromFile(freq.getPath() + ".missing"), 0f);

        CpuFreqReader reader = new CpuFreqReader();
        // A core that has no frequency files: the failure is cached like a reading.
        assertEquals(0f, reader.getMaxFreq(4096), 0f);
        assertEquals(0f, reader.maxFreqCache.get(4096));
        assertEquals(0f, reader.getMinFreq(4096), 0f);
        assertTrue(reader.minFreqCache.containsKey(4096));
        // A cached core is not read again.
        reader.maxFreqCache.put(4096, 2.5f);
        reader.minFreqCache.put(4096, 1.5f);
        assertEquals(2.5f, reader.getMaxFreq(4096), 0f);
        assertEquals(1.5f, reader.getMinFreq(4096), 0f);
    }

    @Test
    public void errorTrackingOutputStreamWritesAndSwallowsErrors() throws IOException {
        File file = folder.newFile();
        CacheEditor editor = new CacheEditor();
        // Writes pass through to the wrapped stream. Any IOException from it sets hasErrors on the
        // editor instead of reaching the caller.
        ErrorTrackingOutputStream out = new ErrorTrackingOutputStream(editor, new FileOutputStream(file));
        out.write('a');
        // Offset 1 and length 2 write "cd", giving "acd" in the file.
        out.write("bcd".getBytes(), 1, 2);
        out.flush();
        out.close();
        assertEquals("acd", Files.readString(file.toPath()));
        assertFalse(editor.hasErrors);

        // Writing to the closed file fails.
        out.write('x');
        assertTrue(editor.hasErrors);
        // The flag is reset so the array write is checked on its own.
        editor.hasErrors = false;
        out.write(new byte[4], 0, 4);
        assertTrue(editor.hasErrors);

        // Each pass fails exactly one of flush or close in the wrapped stream, showing that both
        // paths mark the editor.
        for (boolean failClose : new boolean[] {false, true}) {
            CacheEditor failing = new CacheEditor();
            ErrorTrackingOutputStream broken = new ErrorTrackingOutputStream(failing, new FileOutputStream(file) {
                @Override public void flush() throws IOException { if (!failClose) throw new IOException("flush"); }
                @Override public void close() throws IOException { if (failClose) throw new IOException("close"); }
            });
            if (failClose) broken.close(); else broken.flush();
            assertTrue(failing.hasErrors);
        }
    }

    @Test
    public void itemCollectionLooksUpByIndexAndCompletesWhenNonePending() {
        ItemCollection collection = new ItemCollection();
        collection.container = new ItemContainer();
        // An empty container counts as incomplete.
        assertFalse(collection.isComplete());
        Item shown = new Item();
        Item bare = new Item();
        ItemView view = new ItemView();
        collection.container.items.add(shown);
        collection.container.items.add(bare);
        // Only the first item gets a view. getViewForIndex maps the index to an item and the item
        // to its view, so index 1 gives null.
        collection.viewsByItem.put(shown, view);
        assertSame(bare, collection.getItemAt(1));
        assertSame(view, collection.getViewForIndex(0));
        assertNull(collection.getViewForIndex(1));
        // Out-of-range indexes on either side give null rather than throwing.
        assertNull(collection.getItemAt(2));
        assertNull(collection.getItemAt(-1));
        assertTrue(collection.isComplete());
        // A single pending item makes the collection incomplete.
        bare.pending = true;
        assertFalse(collection.isComplete());
    }

    @Test
    public void priorityItemsSortAscendingAndPrint() {
        PriorityItem high = new PriorityItem("https://h", 2f);
        PriorityItem low = new PriorityItem("https://l", 0.5f, 0);
        List<PriorityItem> items = new ArrayList<>(Arrays.asList(high, low));
        // Sorting is ascending by the float value, so 0.5 comes before 2.
        Collections.sort(items);
        assertEquals(Arrays.asList(low, high), items);
        // toString prints the value with six decimals, then a colon and the url.
        assertEquals("1.500000: https://x", new PriorityItem("https://x", 1.5f).toString());
    }

    @Test
    public void vastElementReadsSkipOffsetAndTrackers() throws Exception {
        // The skipoffset is padded with spaces. Tracker text carries whitespace, one start tracker
        // is empty, and a second TrackingEvents block also holds a start tracker.
        String xml = "<Linear skipoffset=' 00:00:05 '><TrackingEvents>"
                + "<Tracking event='start'> https://t/1 </Tracking>"
                + "<Tracking event='complete'>https://t/c</Tracking>"
                + "<Tracking event='start'/>"
                + "<Tracking event='start'>https://t/2</Tracking>"
                + "</TrackingEvents><TrackingEvents><Tracking event='start'>https://t/3</Tracking></TrackingEvents>"
                + "<Duration n='12' bad='x'/></Linear>";
        Node linear = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes())).getDocumentElement();
        VastElement element = new VastElement(linear);
        // The skip offset comes back trimmed.
        assertEquals("00:00:05", element.getSkipOffset());
        // Start urls come only from the first TrackingEvents block, trimmed, with the empty
        // tracker dropped: t/1 and t/2 but not t/3.
        assertEquals(Arrays.asList("https://t/1", "https://t/2"), element.getTrackingUrls("start"));
        ArrayList<?> trackers = element.getTrackers("start");
        // getTrackers holds the same trackers in document order, so index 1 is t/2.
        assertEquals("https://t/2", ((Tracker) trackers.get(1)).url);
        assertTrue(element.getTrackingUrls("pause").isEmpty());

        Node blank = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream("<Linear skipoffset='  '/>".getBytes())).getDocumentElement();
        // A blank skipoffset and the Duration element, which has no such attribute, both give
        // null.
        assertNull(new VastElement(blank).getSkipOffset());
        assertNull(new VastElement(linear.getLastChild()).getSkipOffset());

        Node events = XmlNodeUtils.findChildNode(linear, "TrackingEvents", null, null);
        // With no attribute filter, all four Tracking children of the first block are found, the
        // empty one included.
        assertEquals(4, XmlNodeUtils.findChildNodes(events, "Tracking", null, null).size());
        // An attribute name with a list of allowed values keeps only the matching children.
        assertEquals(1, XmlNodeUtils.findChildNodes(events, "Tracking", "event", List.of("complete")).size());
        assertNull(XmlNodeUtils.findChildNode(linear, "Missing", null, null));
        Node duration = XmlNodeUtils.findChildNode(linear, "Duration", null, null);
        // A numeric attribute parses; non-numeric and missing attributes give null.
        assertEquals(Integer.valueOf(12), XmlNodeUtils.getIntAttribute(duration, "n"));
        assertNull(XmlNodeUtils.getIntAttribute(duration, "bad"));
        assertNull(XmlNodeUtils.getIntAttribute(duration, "missing"));
    }
}
