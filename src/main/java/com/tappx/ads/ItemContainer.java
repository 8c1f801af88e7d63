/*
 * Holds a raw, untyped list of items that callers change in place.
 */
package com.tappx.ads;

import java.util.ArrayList;

/**
 * The items of a collection, in order.
 */
public final class ItemContainer {
    public final ArrayList items = new ArrayList();
}
