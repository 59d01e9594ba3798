/* Stand-in for the 3D engine's ray hit (the engine can't be had). */
package core.shared.engine.base.graphics.model.instance.picking;

import com.badlogic.gdx.math.Vector3;

public class RayHit {
    public static final RayHit MISS = new RayHit(null, Float.POSITIVE_INFINITY);

    /** Where the ray hit, in world space; null for a miss. */
    public final Vector3 point;
    /** How far along the ray. */
    public final float distance;

    public RayHit(final Vector3 point, final float distance) {
        this.point = point;
        this.distance = distance;
    }

    public boolean isHit() {
        return point != null;
    }
}
