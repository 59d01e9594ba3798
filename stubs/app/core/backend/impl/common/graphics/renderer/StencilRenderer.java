/*
 * Stand-in for the render backend's stencil renderer (the engine can't be had): it draws nothing
 * and keeps only the colour mask, pushed and popped with the state.
 */
package app.core.backend.impl.common.graphics.renderer;

import app.core.engine.api.gfx.rendering.RenderContext;
import app.core.engine.api.gfx.rendering.pipeline.Renderer;

import java.util.ArrayDeque;
import java.util.Deque;

public abstract class StencilRenderer implements Renderer {
    /** Whether red, green, blue and alpha are written. */
    protected boolean[] colorMask = {true, true, true, true};
    private final Deque<boolean[]> states = new ArrayDeque<>();

    @Override
    public void begin(final RenderContext context) {
    }

    @Override
    public void end() {
    }

    public void setColorMask(final boolean red, final boolean green, final boolean blue, final boolean alpha) {
        colorMask = new boolean[] {red, green, blue, alpha};
    }

    public void pushState() {
        states.push(colorMask);
    }

    public void popState() {
        colorMask = states.pop();
    }

    public void clearDepth() {
    }

    public void prepareStencil() {
    }

    public void applyStencil() {
    }

    public void resetStencil() {
    }
}
