/* Stand-in for the 3D engine's shade context (the engine can't be had): the material of a shade. */
package core.shared.engine.base.shading.context;

import com.badlogic.gdx.graphics.g3d.Material;

public class ShadeContext {
    public final Material material;

    public ShadeContext(final Material material) {
        this.material = material;
    }
}
