/*
 * Wraps a cache file stream so that write, flush and close never throw IOException. Each failure
 * instead sets hasErrors on the owning CacheEditor, which is then the only sign that something
 * went wrong.
 */
package com.tappx.ads;

import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;

public final class ErrorTrackingOutputStream extends FilterOutputStream {
    
    public final CacheEditor owner;
    
    public ErrorTrackingOutputStream(CacheEditor owner, FileOutputStream out) {
        super(out);
        this.owner = owner;
    }
    
    @Override
    public final void write(byte[] buffer, int offset, int count) {
        try {
            out.write(buffer, offset, count);
        } catch (IOException e) {
            owner.hasErrors = true;
        }
    }
    
    @Override
    public final void write(int b) {
        try {
            out.write(b);
        } catch (IOException e) {
            owner.hasErrors = true;
        }
    }
    
    @Override
    public final void close() {
        try {
            out.close();
        } catch (IOException e) {
            owner.hasErrors = true;
        }
    }
    
    @Override
    public final void flush() {
        try {
            out.flush();
        } catch (IOException e) {
            owner.hasErrors = true;
        }
    }
}
