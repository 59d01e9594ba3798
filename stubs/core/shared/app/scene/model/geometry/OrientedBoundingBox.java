/*
 * Stand-in for the 3D engine's bounding box (the engine can't be had): a box kept axis-aligned
 * through its transforms, with the position of what it bounds. A box with no volume is empty; a
 * reset one holds no point.
 */
package core.shared.app.scene.model.geometry;

import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.BoundingBox;

public class OrientedBoundingBox {
    public final Vector3 min = new Vector3();
    public final Vector3 max = new Vector3();
    public final Vector3 center = new Vector3();
    public final Vector3 position = new Vector3();

    public OrientedBoundingBox() {
        reset();
    }

    /** A box holding that point alone. */
    public OrientedBoundingBox(final Vector3 point) {
        setPosition(point);
    }

    public void reset() {
        min.set(Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY);
        max.set(Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY);
        center.setZero();
    }

    public boolean isValid() {
        return min.x < max.x && min.y < max.y && min.z < max.z;
    }

    public boolean isEmpty() {
        return !isValid();
    }

    /** The box shrinks to the point, which becomes its position. */
    public void setPosition(final Vector3 point) {
        min.set(point);
        max.set(point);
        center.set(point);
        position.set(point);
    }

    public void ext(final Vector3 point) {
        min.set(Math.min(min.x, point.x), Math.min(min.y, point.y), Math.min(min.z, point.z));
        max.set(Math.max(max.x, point.x), Math.max(max.y, point.y), Math.max(max.z, point.z));
        center.set(min).add(max).scl(0.5f);
    }

    /** Grows to hold the other box, unless that one holds no point. */
    public void union(final OrientedBoundingBox other) {
        if (other.min.x <= other.max.x) {
            ext(other.min);
            ext(other.max);
        }
    }

    public void set(final OrientedBoundingBox other) {
        min.set(other.min);
        max.set(other.max);
        center.set(other.center);
        position.set(other.position);
    }

    /** The box of the transformed corners. */
    public void transform(final Matrix4 matrix) {
        if (min.x > max.x) {
            return;
        }
        final BoundingBox box = new BoundingBox(min, max).mul(matrix);
        min.set(box.min);
        max.set(box.max);
        center.set(min).add(max).scl(0.5f);
    }
}
