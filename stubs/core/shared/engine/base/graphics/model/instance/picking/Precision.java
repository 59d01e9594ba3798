/* Stand-in for the 3D engine's picking precision (the engine can't be had). */
package core.shared.engine.base.graphics.model.instance.picking;

public enum Precision {
    /** The ray is tested against the model's bounding box. */
    BOUNDS,
    /** The ray is tested against the model's triangles. */
    MESH
}
