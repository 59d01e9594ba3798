/* Stand-in for the 3D engine's model bounds (the engine can't be had): a box and its corners. */
package core.shared.app.scene.model.geometry;

import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.BoundingBox;

import core.shared.engine.base.math.vector.mutable.MutableVector3;
import core.shared.engine.base.util.Bag;

public class ModelBounds {
    public final OrientedBoundingBox box = new OrientedBoundingBox();
    public final Bag<Vector3> points = new Bag<>(8);

    /** How far the box's center is from the origin. */
    public MutableVector3 offset() {
        return new MutableVector3(box.center.x, box.center.y, box.center.z);
    }

    public void setFrom(final BoundingBox from) {
        box.reset();
        points.clr();
        if (!from.isValid()) {
            return;
        }
        for (int corner = 0; corner < 8; corner++) {
            final Vector3 point = new Vector3(
                (corner & 1) == 0 ? from.min.x : from.max.x,
                (corner & 2) == 0 ? from.min.y : from.max.y,
                (corner & 4) == 0 ? from.min.z : from.max.z
            );
            points.add(point);
            box.ext(point);
        }
    }
}
