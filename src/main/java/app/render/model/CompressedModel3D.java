/*
 * Registers a render object type whose factory builds a model by compressing the pages and cache
 * carried in a descriptor, then wraps an instance of that model. The descriptor passes this type's
 * id to its superclass, and the factory casts whatever descriptor it receives to
 * CompressedModelDescriptor. The object owns the compressed model and disposes it after base
 * cleanup.
 */
package app.render.model;

import app.core.backend.impl.common.graphics.model.instance.compression.mesh.MeshModelCompressor;
import app.core.backend.impl.common.util.service.locator.registry.ServiceRegistry;
import app.core.engine.api.collection.ObjectArray;
import app.core.engine.api.compression.options.CompressionCache;
import app.core.engine.api.graphics.model.Model;
import app.core.engine.api.graphics.model.compression.CompressionModule;
import app.core.engine.api.graphics.model.compression.codec.ModelCompressor;
import app.core.engine.api.graphics.model.instance.ModelInstance;
import app.core.engine.api.scene.ResourceLoader;
import app.core.engine.api.scene.SceneResource;
import app.core.engine.api.scene.descriptor.ResourceDescriptor;
import app.core.engine.api.scene.render.RenderObject;
import app.core.engine.api.scene.render.RenderSystem;

public class CompressedModel3D extends RenderObject {

    /**
     * Set during static initialisation; the descriptor constructor reads this field, so building a
     * descriptor initialises the class and registers the factory before the id is used.
     */
    public static final long typeId = RenderObject.registerType("CompressedModel3D", new CompressedModelLoader());

    /**
     * Kept so dispose can release it; the superclass only receives an instance created from it.
     */
    private final Model model;

    public CompressedModel3D(Model model, ResourceLoader<Long, RenderObject> loader) {
        super(model.createInstance(), loader);
        this.model = model;
    }

    @Override
    public void dispose() {
        super.dispose();
        // Runs after base cleanup, so the instance is cleaned up before the model it was created
        // from.
        model.dispose();
    }

    private static class CompressedModelLoader implements RenderSystem.ObjectFactory {
        @Override
        public SceneResource create(ResourceLoader loader, ResourceDescriptor descriptor) {
            final CompressedModelDescriptor modelDescriptor = (CompressedModelDescriptor) descriptor;
            // Asks CompressionModule's factory for ModelCompressor for a new compressor; the next
            // line casts it to MeshModelCompressor, so any other type throws ClassCastException.
            final Object compressor = ServiceRegistry.get(CompressionModule.class).factories.get(ModelCompressor.class).create();
            final Model source = ((MeshModelCompressor) compressor).compress(modelDescriptor.pages, modelDescriptor.cache);
            return new CompressedModel3D(source, loader);
        }
    }

    public static class CompressedModelDescriptor extends ResourceDescriptor<Long> {

        /**
         * Final references to mutable containers: callers fill pages and cache before the
         * descriptor reaches the factory.
         */
        public final ObjectArray<ModelInstance> pages = new ObjectArray<ModelInstance>(16);
        public final CompressionCache cache = new CompressionCache();

        public CompressedModelDescriptor() {
            super(CompressedModel3D.typeId, RenderSystem.resourceGroup);
        }

    }
}
