/*
 * Stand-in for the render backend's mesh renderer (the engine can't be had): it draws nothing and
 * keeps what it was asked to draw: the instance, the shader, the zones and the channels written.
 */
package app.core.backend.impl.common.graphics.renderer;

import app.core.engine.api.collection.ObjectArray;
import app.core.engine.api.gfx.rendering.pipeline.Renderer;
import core.shared.engine.base.graphics.model.instance.ModelInstance;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MeshRenderer extends StencilRenderer {
    public final List<Draw> draws = new ArrayList<>();

    @Override
    public void render(final ModelInstance instance, final Config config) {
        render(instance, config.shaderType, config);
    }

    public void render(final ModelInstance instance, final ShaderType shader, final Config config) {
        draws.add(new Draw(instance, shader, null, colorMask));
    }

    public void render(final ModelInstance instance, final ShaderType shader, final Config config,
                       final ObjectArray<String> labels) {
        draws.add(new Draw(instance, shader, Arrays.asList(labels.toArray(String.class)), colorMask));
    }

    /** A draw asked for: its zones, null for the whole instance. */
    public static class Draw {
        public final ModelInstance instance;
        public final Renderer.ShaderType shader;
        public final List<String> zones;
        public final boolean[] channels;

        Draw(final ModelInstance instance, final Renderer.ShaderType shader, final List<String> zones,
             final boolean[] channels) {
            this.instance = instance;
            this.shader = shader;
            this.zones = zones;
            this.channels = channels;
        }
    }
}
