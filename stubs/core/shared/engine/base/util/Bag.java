/*
 * Stand-in for the 3D engine's bag (the engine can't be had): a libGDX array whose iterations may
 * nest.
 */
package core.shared.engine.base.util;

import com.badlogic.gdx.utils.Array;

public class Bag<T> extends Array<T> {
    public Bag(final int capacity) {
        super(capacity);
    }

    @SafeVarargs
    public final void addEach(final T... items) {
        addAll(items);
    }

    /** Removes this very item; false when it is not in the bag. */
    @SuppressWarnings("unchecked")
    public boolean remove(final Object item) {
        return removeValue((T) item, true);
    }

    public void clr() {
        clear();
    }

    @Override
    public ArrayIterator<T> iterator() {
        return new ArrayIterator<>(this);
    }
}
