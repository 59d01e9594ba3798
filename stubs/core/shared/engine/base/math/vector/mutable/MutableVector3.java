/* Stand-in for the 3D engine's vector (the engine can't be had): a libGDX vector. */
package core.shared.engine.base.math.vector.mutable;

import com.badlogic.gdx.math.Vector3;

public class MutableVector3 extends Vector3 {
    public MutableVector3(final float all) {
        super(all, all, all);
    }

    public MutableVector3(final float x, final float y, final float z) {
        super(x, y, z);
    }

    public MutableVector3 scale(final float factor) {
        scl(factor);
        return this;
    }
}
