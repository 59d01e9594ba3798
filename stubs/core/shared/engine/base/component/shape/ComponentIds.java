/* Stand-in for the 3D engine's component ids (the engine can't be had). */
package core.shared.engine.base.component.shape;

public final class ComponentIds {
    /** The component id of the shape representations. */
    public static final int SHAPE_ID = 2;

    private ComponentIds() {
    }
}
