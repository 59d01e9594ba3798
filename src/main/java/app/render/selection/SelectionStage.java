/*
 * Render stage that draws selection highlights in three stencil passes between a pushed and popped
 * renderer state. The first pass writes every entry with the simple color shader and color writes
 * off; the second resets the stencil and draws the entries again with the selection shader and
 * full color. The third draws the frame's objects that are selected, not dirty and visible, then
 * every frame object's selection flags are cleared. Entries are filled through entriesOf, not by
 * attach, and an entry's reset takes its object out.
 */
package app.render.selection;

import app.core.backend.impl.common.graphics.renderer.MeshRenderer;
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

public class SelectionStage extends RenderSystem.Stage {

    /**
     * Claims the next flag bit and advances the shared counter at class initialisation; with
     * flagCount at 3, selectionBit becomes 8 and flagCount 4.
     */
    public static final int selectionBit = 1 << RenderSystem.flagCount++;

    /**
     * attach does not add here; objects enter through entriesOf and leave through
     * SelectionEntry.reset.
     */
    private final Collection<RenderObject> entries = new HashSet<>();
    private boolean enabled = true;

    public SelectionStage(RenderSystem system) {
        super(system);
    }

    /**
     * The objects to draw selected, of the stage that key names. A selected object adds its
     * entry's representation; the entry's reset takes it out.
     */
    public static Collection<RenderObject> entriesOf(SelectionStage key) {
        // Returns the stage's own set, so changes made through it decide what render draws.
        return key.entries;
    }

    @Override
    public void attach(Attachments.Attachable entity) {
        RenderObject object = (RenderObject) entity;
        SelectionEntry entry = new SelectionEntry(this, object);
        // The third pass looks this binding up for every object in the frame, so an unattached
        // object there throws NullPointerException.
        object.attachments.put(SelectionStage.class, entry);
    }

    @Override
    public void detach(Attachments.Attachable entity) {
        RenderObject object = (RenderObject) entity;
        SelectionEntry entry = (SelectionEntry) object.attachments.get(SelectionStage.class);
        // The binding stays in the object's attachments; reset only removes the object from the
        // entry set and clears dirty and labels.
        entry.reset();
    }

    @Override
    public void dispose() {

    }

    @Override
    public void prepare(ObjectArray<RenderObject> objects, RenderContext context, boolean debug) {
    }

    @Override
    public void render(ObjectArray<RenderObject> objects, RenderContext context, boolean debug) {
        if (enabled && !entries.isEmpty() && !RenderSettings.renderingDisabled) {
            // State is pushed after the stencil is prepared and color writes are turned off, so
            // popState at the end returns to this setup.
            renderer.begin(context);
            ((StencilRenderer) renderer).clearDepth();
            ((StencilRenderer) renderer).setColorMask(false, false, false, false);
            ((StencilRenderer) renderer).prepareStencil();
            ((StencilRenderer) renderer).applyStencil();
            
            ((StencilRenderer) renderer).pushState();
            for (final RenderObject entity : entries) {
                final SelectionEntry entry = (SelectionEntry) entity.attachments.get(SelectionStage.class);
                // The bit sits in the first flag argument here; the second pass moves it to the
                // second, and the third pass sets both.
                entity.getRenderConfig().setFlags(selectionBit, 0);
                ((MeshRenderer) renderer).render(entity.instance, Renderer.ShaderType.SIMPLECOLOR_SHADER, entity.getRenderConfig(), entry.labels);
            }
            renderer.end();
            
            // Second pass: the stencil is reset and prepared again, and color writes are turned
            // back on before entries are drawn with the selection shader.
            renderer.begin(context);
            ((StencilRenderer) renderer).resetStencil();
            ((StencilRenderer) renderer).prepareStencil();
            ((StencilRenderer) renderer).applyStencil();
            
            ((StencilRenderer) renderer).setColorMask(true, true, true, true);
            ((StencilRenderer) renderer).clearDepth();
            for (final RenderObject entity : entries) {
                final SelectionEntry entry = (SelectionEntry) entity.attachments.get(SelectionStage.class);
                entity.getRenderConfig().clearFlags(selectionBit, 0);
                entity.getRenderConfig().setFlags(0, selectionBit);
                ((MeshRenderer) renderer).render(entity.instance, Renderer.ShaderType.SELECTION_SHADER, entity.getRenderConfig(), entry.labels);
            }
            renderer.end();
            
            renderer.begin(context);
            ((StencilRenderer) renderer).resetStencil();
            ((StencilRenderer) renderer).prepareStencil();
            ((StencilRenderer) renderer).applyStencil();
            ((StencilRenderer) renderer).clearDepth();
            
            // Iterates the frame's objects, not the entries, so any selected visible object is
            // drawn, attached entry set or not.
            for (final RenderObject entity : objects) {
                final SelectionEntry entry = (SelectionEntry) entity.attachments.get(SelectionStage.class);
                entity.getRenderConfig().setFlags(selectionBit, selectionBit);
                // Dirty or hidden entries are skipped even when their object is selected.
                if (entity.selected && !entry.dirty && entry.visible) {
                    ((MeshRenderer) renderer).render(entity.instance, Renderer.ShaderType.SELECTION_SHADER, entity.getRenderConfig());
                }
            }
            renderer.end();
            
            // Clears both selection bits on every frame object once the passes are done.
            for (RenderObject entity : objects) {
                entity.getRenderConfig().clearFlags(selectionBit, selectionBit);
            }
            ((StencilRenderer) renderer).popState();
        }

    }

    public static class SelectionEntry extends Attachments.Binding.Entry<RenderObject, SelectionStage> {

        /**
         * dirty starts false and visible true; together they gate the third pass.
         */
        public boolean dirty, visible = true;
        /**
         * Passed with each entry's draw in the first two passes; reset clears it.
         */
        public final ObjectArray<String> labels = new ObjectArray<>(16);
        /** The stage and the object of this entry. */
        public final SelectionStage key;
        /**
         * key and representation hold the same stage and object passed to the superclass as owner
         * and target.
         */
        public final RenderObject representation;

        public SelectionEntry(SelectionStage owner, RenderObject target) {
            super(owner, target);
            key = owner;
            representation = target;
        }

        public void reset() {
            // Takes the object out of the stage's draw set; the entry itself remains attached.
            owner.entries.remove(target);
            dirty = false;
            labels.clear();
        }
    }

}
