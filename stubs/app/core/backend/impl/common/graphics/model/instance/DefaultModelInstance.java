/* Stand-in for the render backend's model instance (the engine can't be had). */
package app.core.backend.impl.common.graphics.model.instance;

import app.core.engine.api.graphics.model.Model;
import core.shared.app.scene.model.render.gdx.instance.GdxModelRepresentation;

public class DefaultModelInstance extends GdxModelRepresentation {
    public DefaultModelInstance(final Model source) {
        super(source);
    }

    /** The materials the model came with become the ones to restore. */
    public void initialize() {
        backup();
    }
}
