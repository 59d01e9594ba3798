/* Stand-in for the 3D engine's model instance (the engine can't be had). */
package core.shared.engine.base.graphics.model.instance;

import core.shared.engine.base.util.Bag;

public interface ModelInstance {
    /** The names of the instance's zones, the targets of shades. */
    Bag<String> zoneIds();
}
