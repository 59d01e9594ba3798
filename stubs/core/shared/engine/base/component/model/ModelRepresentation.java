/*
 * Stand-in for the 3D engine's model component (the engine can't be had): a model instance of a
 * scene object, with the entries of the engine's stages (components) and of the render stages
 * (attachments), its shader, picking precision and render state.
 */
package core.shared.engine.base.component.model;

import app.core.engine.api.scene.Attachments;
import core.shared.engine.base.component.Component;
import core.shared.engine.base.graphics.model.instance.ModelInstance;
import core.shared.engine.base.graphics.model.instance.picking.Precision;

import java.util.HashMap;
import java.util.Map;

public class ModelRepresentation extends Component {
    public final Map<Class<?>, Object> components = new HashMap<>();
    public final Attachments attachments = new Attachments();
    public final ModelInstance instance;
    public final ModelShader shader = new ModelShader();
    public Precision precision = Precision.MESH;
    private final RenderState renderState = new RenderState();

    public ModelRepresentation(final ModelInstance instance) {
        this.instance = instance;
    }

    public RenderState renderState() {
        return renderState;
    }

    /** Bits that the stages read when they draw the model. */
    public static class RenderState {
        public int flags;

        /** Sets the bits of mask to those of value. */
        public void set(final int mask, final int value) {
            flags = flags & ~mask | value & mask;
        }
    }
}
