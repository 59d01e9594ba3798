/* Stand-in for the render API's render context (the engine can't be had): nothing is drawn into it. */
package app.core.engine.api.gfx.rendering;

public class RenderContext {
}
