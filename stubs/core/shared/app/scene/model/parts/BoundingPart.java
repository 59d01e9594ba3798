/* Stand-in for the 3D engine's bounding parts (the engine can't be had): none is used. */
package core.shared.app.scene.model.parts;

public enum BoundingPart {
}
