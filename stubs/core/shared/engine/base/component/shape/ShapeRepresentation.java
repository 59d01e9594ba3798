/*
 * Stand-in for the 3D engine's shape component (the engine can't be had): a 2D outline of a scene
 * object that a point picks.
 */
package core.shared.engine.base.component.shape;

import com.badlogic.gdx.math.Polygon;

import core.shared.engine.base.component.Component;

public class ShapeRepresentation extends Component {
    public final Polygon outline;
    public boolean enabled = true;

    public ShapeRepresentation(final Polygon outline) {
        this.outline = outline;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean hitTest(final float x, final float y) {
        return outline.contains(x, y);
    }
}
