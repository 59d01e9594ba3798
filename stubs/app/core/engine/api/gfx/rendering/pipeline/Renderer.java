/* Stand-in for the render API's renderer (the engine can't be had). */
package app.core.engine.api.gfx.rendering.pipeline;

import app.core.engine.api.gfx.rendering.RenderContext;
import core.shared.engine.base.graphics.model.instance.ModelInstance;

public interface Renderer {
    void begin(RenderContext context);

    void end();

    void render(ModelInstance instance, Config config);

    enum ShaderType {
        SCENE_SHADER, SIMPLECOLOR_SHADER, SELECTION_SHADER
    }

    /** How an object is drawn: its shader, and two sets of flag bits that stages set and clear. */
    class Config {
        public final ShaderType shaderType;
        public boolean enabled = true;
        public int firstFlags;
        public int secondFlags;

        public Config(final ShaderType shaderType) {
            this.shaderType = shaderType;
        }

        public void setFlags(final int first, final int second) {
            firstFlags |= first;
            secondFlags |= second;
        }

        public void clearFlags(final int first, final int second) {
            firstFlags &= ~first;
            secondFlags &= ~second;
        }
    }
}
