/*
 * Stand-in for the 3D engine's convex hull (the engine can't be had): the hull of a set of points,
 * kept as those points, each once. It is valid when the points span a volume.
 */
package core.shared.app.scene.model.geometry;

import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;

import core.shared.engine.base.util.Bag;

public class ConvexHull {
    private static final float EPSILON = 1e-5f;

    public final Bag<Vector3> points = new Bag<>(16);

    public void add(final Vector3 point) {
        for (final Vector3 known : points) {
            if (known.epsilonEquals(point, EPSILON)) {
                return;
            }
        }
        points.add(point.cpy());
    }

    public void merge(final ConvexHull other) {
        for (final Vector3 point : other.points) {
            add(point);
        }
    }

    public void transform(final Matrix4 matrix) {
        for (final Vector3 point : points) {
            point.mul(matrix);
        }
    }

    public void translate(final Vector3 translation) {
        for (final Vector3 point : points) {
            point.add(translation);
        }
    }

    /** True when four of the points are not in one plane. */
    public boolean isValid() {
        if (points.size < 4) {
            return false;
        }
        final Vector3 origin = points.first();
        final Vector3 normal = new Vector3();
        for (int i = 1; i < points.size && normal.isZero(EPSILON); i++) {
            for (int j = i + 1; j < points.size && normal.isZero(EPSILON); j++) {
                normal.set(points.get(i)).sub(origin).crs(points.get(j).x - origin.x, points.get(j).y - origin.y,
                    points.get(j).z - origin.z);
            }
        }
        for (final Vector3 point : points) {
            if (Math.abs(normal.dot(point.x - origin.x, point.y - origin.y, point.z - origin.z)) > EPSILON) {
                return true;
            }
        }
        return false;
    }
}
