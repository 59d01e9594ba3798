/*
 * Stand-in for the 3D engine's model shader (the engine can't be had): a shade goes on the zones of
 * a model, the nodes of its instance by name; their materials take the shade's material.
 */
package core.shared.engine.base.component.model;

import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.graphics.g3d.model.Node;
import com.badlogic.gdx.graphics.g3d.model.NodePart;

import core.shared.app.scene.model.render.gdx.instance.GdxModelRepresentation;
import core.shared.engine.base.shading.context.ShadeContext;
import core.shared.engine.base.util.Bag;

public class ModelShader {
    /** The component id of the model representations. */
    public static final int MODEL_ID = 1;

    /** False when a label names no zone of the model: the others are shaded all the same. */
    public boolean shade(final ShadeContext context, final Bag<String> labels, final ModelRepresentation model) {
        final GdxModelRepresentation instance = (GdxModelRepresentation) model.instance;
        boolean found = true;
        for (final String label : labels) {
            final Node node = instance.gdxInstance.getNode(label);
            if (node == null || node.parts.isEmpty()) {
                found = false;
                continue;
            }
            for (final NodePart part : node.parts) {
                final Material material = part.material;
                material.clear();
                material.set(context.material);
                material.id = context.material.id;
            }
        }
        return found;
    }
}
