/*
 * Recycles byte arrays of up to 4096 bytes and holds at most 4096 bytes in total. Each pooled
 * array sits in two lists: lruBuffers in release order for eviction, and sortedBuffers in
 * sizeComparator order for lookup. Both lists change together under the instance lock.
 */
package com.tappx.ads;

import java.util.ArrayList;
import java.util.Collections;

public final class ByteArrayPool {
    public static final ByteArrayLengthComparator sizeComparator = new ByteArrayLengthComparator();
    public final ArrayList lruBuffers = new ArrayList();
    public final ArrayList sortedBuffers = new ArrayList(64);
    public int totalSize = 0;

    /**
     * Takes the first pooled array in sorted order that is long enough, which may be longer than
     * requested. If none fits, a new array of exactly minLength is made.
     */
    public final synchronized byte[] getBuffer(int minLength) {
        for (int index = 0; index < this.sortedBuffers.size(); index++) {
            byte[] buffer = (byte[]) this.sortedBuffers.get(index);
            if (buffer.length >= minLength) {
                this.totalSize -= buffer.length;
                this.sortedBuffers.remove(index);
                this.lruBuffers.remove(buffer);
                return buffer;
            }
        }
        return new byte[minLength];
    }

    public final synchronized void releaseBuffer(byte[] buffer) {
        if (buffer != null) {
            if (buffer.length <= 4096) {
                this.lruBuffers.add(buffer);
                int binarySearch = Collections.binarySearch(this.sortedBuffers, buffer, sizeComparator);
                if (binarySearch < 0) {
                    // A miss returns -(insertion point) - 1, so -3 becomes index 2.
                    binarySearch = (-binarySearch) - 1;
                }
                this.sortedBuffers.add(binarySearch, buffer);
                this.totalSize += buffer.length;
                trimToSize();
            }
        }
    }

    public final synchronized void trimToSize() {
        // Evicts the oldest released arrays first. Releasing 3000 then 2000 bytes gives 5000, so
        // the 3000-byte array is dropped, leaving 2000.
        while (this.totalSize > 4096) {
            byte[] buffer = (byte[]) this.lruBuffers.remove(0);
            this.sortedBuffers.remove(buffer);
            this.totalSize -= buffer.length;
        }
    }
}
