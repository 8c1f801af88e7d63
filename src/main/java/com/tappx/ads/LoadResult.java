/*
 * Holds either a loaded value with an optional ErrorInfo or, from the second constructor, only
 * ErrorDetails with the other two fields null; consumed starts false.
 */
package com.tappx.ads;

public final class LoadResult {
    public final Object value;
    public final ErrorInfo errorInfo;
    public final ErrorDetails errorDetails;
    public boolean consumed = false;

    public LoadResult(Object value, ErrorInfo error) {
        this.value = value;
        this.errorInfo = error;
        this.errorDetails = null;
    }

    public LoadResult(ErrorDetails details) {
        this.value = null;
        this.errorInfo = null;
        this.errorDetails = details;
    }
}
