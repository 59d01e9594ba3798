/* Stand-in for the render API's array (the engine can't be had). */
package app.core.engine.api.collection;

import core.shared.engine.base.util.Bag;

public class ObjectArray<T> extends Bag<T> {
    public ObjectArray(final int capacity) {
        super(capacity);
    }
}
