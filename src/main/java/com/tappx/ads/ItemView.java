package com.tappx.ads;

/**
 * The view that shows one item.
 */
public class ItemView {
}
