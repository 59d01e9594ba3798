package com.talrerel.quadenix.visualization.gdxengine.basics3d.model;

import java.util.HashMap;
import java.util.Map;

/**
 * The objects of the 3D view that are live, by id: shown ones, not hidden or removed ones.
 */
public final class Referencer {
    private static final Map<String, BasicObj> objects = new HashMap<>();

    private Referencer() {
    }

    public static void add(final BasicObj obj) {
        objects.put(obj.id, obj);
    }

    public static void remove(final BasicObj obj) {
        objects.remove(obj.id);
    }

    public static BasicObj get(final String id) throws UnreferencedObjectException {
        final BasicObj obj = objects.get(id);
        if (obj == null) {
            throw new UnreferencedObjectException(id);
        }
        return obj;
    }
}
