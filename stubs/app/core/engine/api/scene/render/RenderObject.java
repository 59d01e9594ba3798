/*
 * Stand-in for the render API's render object (the engine can't be had): a model component that a
 * render system draws, created by the factory registered for its type, and left out of the system
 * when it is disposed.
 */
package app.core.engine.api.scene.render;

import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.ObjectMap;

import app.core.engine.api.gfx.rendering.pipeline.Renderer;
import app.core.engine.api.graphics.model.instance.ModelInstance;
import app.core.engine.api.scene.Attachments;
import app.core.engine.api.scene.ResourceLoader;
import app.core.engine.api.scene.SceneResource;
import core.shared.engine.base.component.model.ModelRepresentation;

public class RenderObject extends ModelRepresentation implements SceneResource, Attachments.Attachable {
    private static final ObjectMap<String, Long> types = new ObjectMap<>();
    private static final Array<RenderSystem.ObjectFactory> factories = new Array<>();

    public final ResourceLoader<Long, RenderObject> loader;
    public boolean selected;
    RenderSystem system;
    private final Renderer.Config renderConfig = new Renderer.Config(Renderer.ShaderType.SCENE_SHADER);

    public RenderObject(final ModelInstance instance, final ResourceLoader<Long, RenderObject> loader) {
        super(instance);
        this.loader = loader;
    }

    /** The type's id: a new one for a new name, whose factory creates its objects. */
    public static synchronized long registerType(final String name, final RenderSystem.ObjectFactory factory) {
        if (!types.containsKey(name)) {
            types.put(name, (long) factories.size);
            factories.add(factory);
        }
        return types.get(name);
    }

    public static RenderSystem.ObjectFactory factoryOf(final long type) {
        return factories.get((int) type);
    }

    public Renderer.Config getRenderConfig() {
        return renderConfig;
    }

    @Override
    public void dispose() {
        if (system != null) {
            system.remove(this);
        }
    }
}
