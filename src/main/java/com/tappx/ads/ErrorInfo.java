package com.tappx.ads;

/**
 * An error that came along with a loaded value.
 */
public final class ErrorInfo {
}
