/*
 * Render stage that keeps the objects attached to it and, when there are any, draws the selected
 * ones that use the scene shader with a simple color shader while only alpha writes are enabled.
 * prepare records whether any object in the frame is selected. render wraps its draws in the
 * renderer's pushed state and restores the shared shader config and full color mask afterwards.
 * Attach and detach keep the object's binding and the entry set in step.
 */
package app.render.selection;

import app.core.backend.impl.common.graphics.renderer.StencilRenderer;
import app.core.engine.api.collection.ObjectArray;
import app.core.engine.api.gfx.rendering.RenderContext;
import app.core.engine.api.gfx.rendering.pipeline.Renderer;
import app.core.engine.api.scene.Attachments;
import app.core.engine.api.scene.render.RenderObject;
import app.core.engine.api.scene.render.RenderSettings;
import app.core.engine.api.scene.render.RenderSystem;

import java.util.Collection;
import java.util.HashSet;

public class OutlineStage extends RenderSystem.Stage {

    /**
     * A set, so attaching the same object twice still leaves one entry.
     */
    private final Collection<RenderObject> entries = new HashSet<>();
    private boolean enabled = true;

    private boolean hasSelection;

    /**
     * Static and shared by every OutlineStage; render turns it off while drawing and back on
     * afterwards.
     */
    private static final Renderer.Config shaderConfig = new Renderer.Config(Renderer.ShaderType.SIMPLECOLOR_SHADER);

    public OutlineStage(RenderSystem system) {
        super(system);
    }

    /**
     * Stores the binding under OutlineStage.class, the same key detach reads it back from, and
     * adds the object to entries, which detach takes it out of.
     */
    @Override
    public void attach(Attachments.Attachable entity) {
        RenderObject object = (RenderObject) entity;
        final OutlineEntry entry = new OutlineEntry(this, object);
        object.attachments.put(OutlineStage.class, entry);
        entries.add(object);
    }

    @Override
    public void detach(Attachments.Attachable entity) {
        final RenderObject object = (RenderObject) entity;
        final OutlineEntry entry = (OutlineEntry) object.attachments.get(OutlineStage.class);
        // Removes from the stage that created the entry; an object that was never attached has no
        // entry here, and the call throws NullPointerException.
        entry.owner.entries.remove(entry.target);
    }


    @Override
    public void dispose() {

    }

    @Override
    public void prepare(ObjectArray<RenderObject> objects, RenderContext context, boolean debug) {
        // Reset every frame, then ORed over each object's selected flag: one selected object makes
        // it true.
        hasSelection = false;
        for (final RenderObject object : objects) {
            hasSelection |= object.selected;
        }
    }

    @Override
    public void render(ObjectArray<RenderObject> objects, RenderContext context, boolean debug) {
        // Skipped when the stage is disabled, nothing is attached, or rendering is globally
        // disabled.
        if (enabled && !entries.isEmpty() && !RenderSettings.renderingDisabled) {
            renderer.begin(context);
            // Restored to true after the draws, since the config is shared.
            shaderConfig.enabled = false;
            ((StencilRenderer) renderer).setColorMask(false, false, false, true);
            ((StencilRenderer) renderer).pushState();
            ((StencilRenderer) renderer).clearDepth();
            for (final RenderObject entity : entries) {
                // Only attached objects that are both selected and configured for the scene shader
                // get outlined.
                if (entity.selected && entity.getRenderConfig().shaderType == Renderer.ShaderType.SCENE_SHADER) {
                    renderer.render(entity.instance, shaderConfig);
                }
            }
            // popState and the full color mask follow end, undoing the alpha-only mask and the
            // state pushed before drawing.
            renderer.end();
            ((StencilRenderer) renderer).popState();
            shaderConfig.enabled = true;
            ((StencilRenderer) renderer).setColorMask(true, true, true, true);
        }
    }

    public static class OutlineEntry extends Attachments.Binding.Entry<RenderObject, OutlineStage> {

        /**
         * Private, so only attach creates entries.
         */
        private OutlineEntry(OutlineStage owner, RenderObject target) {
            super(owner, target);
        }
    }

}
