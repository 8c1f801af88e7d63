/*
 * Keeps every resource in one static map keyed by id, so any code holding an id can look the
 * resource up.
 */
package alteto.support.resource;

import java.util.HashMap;
import java.util.Map;

/**
 * A resource the game refers to by id. Each one is kept by its id from creation until it is
 * removed, so the game can find it again.
 */
public class Resource {
    static private final Map<Integer, Resource> sInstances = new HashMap<>();

    protected final int mResourceId;

    /**
     * Registration happens in the constructor; a second resource with the same id replaces the
     * first in the map.
     */
    public Resource(int resourceId) {
        mResourceId = resourceId;
        synchronized (sInstances) {
            sInstances.put(resourceId, this);
        }
    }

    /**
     * Returns null for an id that was never registered or has been removed.
     */
    static public Resource getInstance(int resourceId) {
        synchronized (sInstances) {
            return sInstances.get(resourceId);
        }
    }

    static public void removeInstance(int resourceId) {
        synchronized (sInstances) {
            sInstances.remove(resourceId);
        }
    }
}
