/*
 * Stand-in for the render API's render system (the engine can't be had): its objects, attached to
 * each of its stages, which a frame prepares then renders in order, with the system's renderer.
 */
package app.core.engine.api.scene.render;

import com.badlogic.gdx.utils.Array;

import app.core.engine.api.collection.ObjectArray;
import app.core.engine.api.gfx.rendering.RenderContext;
import app.core.engine.api.gfx.rendering.pipeline.Renderer;
import app.core.engine.api.scene.Attachments;
import app.core.engine.api.scene.ResourceLoader;
import app.core.engine.api.scene.SceneResource;
import app.core.engine.api.scene.descriptor.ResourceDescriptor;

public class RenderSystem {
    /** The render-config flag bits that stages have claimed. */
    public static int flagCount;
    public static final String resourceGroup = "models";

    public final Renderer renderer;
    public final ObjectArray<RenderObject> objects = new ObjectArray<>(16);
    private final Array<Stage> stages = new Array<>();

    public RenderSystem(final Renderer renderer) {
        this.renderer = renderer;
    }

    public <T extends Stage> T addStage(final T stage) {
        stages.add(stage);
        for (final RenderObject object : objects) {
            stage.attach(object);
        }
        return stage;
    }

    public void add(final RenderObject object) {
        objects.add(object);
        object.system = this;
        for (final Stage stage : stages) {
            stage.attach(object);
        }
    }

    public void remove(final RenderObject object) {
        for (final Stage stage : stages) {
            stage.detach(object);
        }
        objects.remove(object);
        object.system = null;
    }

    public void render(final RenderContext context) {
        for (final Stage stage : stages) {
            stage.prepare(objects, context, false);
        }
        for (final Stage stage : stages) {
            stage.render(objects, context, false);
        }
    }

    public abstract static class Stage {
        protected final RenderSystem system;
        protected final Renderer renderer;

        protected Stage(final RenderSystem system) {
            this.system = system;
            renderer = system.renderer;
        }

        public abstract void attach(Attachments.Attachable entity);

        public abstract void detach(Attachments.Attachable entity);

        public abstract void dispose();

        public abstract void prepare(ObjectArray<RenderObject> objects, RenderContext context, boolean debug);

        public abstract void render(ObjectArray<RenderObject> objects, RenderContext context, boolean debug);
    }

    /** Creates the objects of a type. */
    public interface ObjectFactory {
        @SuppressWarnings("rawtypes")
        SceneResource create(ResourceLoader loader, ResourceDescriptor descriptor);
    }
}
