/*
 * Stand-in for the 3D engine's object cleaner (the engine can't be had): it takes the model and
 * shape components out of an object, hides them and releases those that are scene resources.
 */
package core.shared.app.scene.model.cleanup;

import app.core.engine.api.scene.SceneResource;
import core.shared.engine.base.component.Component;
import core.shared.engine.base.component.SceneObject;
import core.shared.engine.base.component.model.ModelShader;
import core.shared.engine.base.component.shape.ComponentIds;
import core.shared.engine.base.util.Bag;

public final class ObjectCleaner {
    private ObjectCleaner() {
    }

    public static void clean(final SceneObject object) {
        for (final int componentId : new int[] {ModelShader.MODEL_ID, ComponentIds.SHAPE_ID}) {
            final Bag<Component> components = object.getComponent(componentId);
            while (components.size > 0) {
                final Component component = components.peek();
                object.removeComponent(component);
                component.hide();
                if (component instanceof SceneResource) {
                    ((SceneResource) component).dispose();
                }
            }
        }
    }
}
