/*
 * Carries one public mutable flag that callers set and read directly.
 */
package com.tappx.ads;

/**
 * One edit of a cache entry; hasErrors is set when writing it failed.
 */
public final class CacheEditor {
    public boolean hasErrors;
}
