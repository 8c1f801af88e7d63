package com.tappx.ads;

/**
 * Why a load failed.
 */
public final class ErrorDetails {
}
