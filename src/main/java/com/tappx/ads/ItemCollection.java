/*
 * Looks up items and their views from the container's item list, and reports whether every item
 * has stopped pending.
 */
package com.tappx.ads;

import java.util.ArrayList;
import java.util.HashMap;

public final class ItemCollection {

    public int index;

    public final HashMap viewsByItem = new HashMap();

    public ItemContainer container;

    public final ItemView getViewForIndex(final int index) {
        final Item item = getItemAt(index);
        if (item != null) {
            // Null also results when the item has no mapped view.
            return (ItemView) viewsByItem.get(item);
        } else {
            return null;
        }
    }

    public final Item getItemAt(final int index) {
        final ArrayList items = container.items;
        // Out-of-range indexes return null; with three items, index 3 or -1 yields null.
        if (!items.isEmpty() && index >= 0 && items.size() > index) {
            return (Item) items.get(index);
        }
        return null;
    }

    public final boolean isComplete() {
        // An empty list counts as not complete.
        if (this.container.items.isEmpty()) {
            return false;
        }
        final ArrayList items = this.container.items;
        for (final Object item : items) {
            if (((Item) item).isPending()) {
                return false;
            }
        }
        return true;
    }
}
