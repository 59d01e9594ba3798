/*
 * Builds a render object from a model in the loader's internal asset manager, loading it by handle
 * and blocking until loading finishes. The asset's file name is kept as the object's name, and
 * disposal unloads the asset under that name, logging any failure instead of throwing it.
 */
package app.render.model;

import app.core.backend.impl.common.util.service.locator.registry.ServiceRegistry;
import app.core.engine.api.assets.handle.AssetHandle;
import app.core.engine.api.graphics.model.Model;
import app.core.engine.api.scene.ResourceLoader;
import app.core.engine.api.scene.SceneResource;
import app.core.engine.api.scene.descriptor.ResourceDescriptor;
import app.core.engine.api.scene.render.RenderObject;
import app.core.engine.api.scene.render.RenderSystem;

public class InternalModel3D extends BaseModel3D {

    public static final long typeId = RenderObject.registerType("InternalModel3D", new InternalModelLoader());

    private InternalModel3D(String name, Model model, ResourceLoader<Long, RenderObject> loader) {
        super(name, model, loader);
    }

    @Override
    public void unload() {
        try {
            // Unlike the external variant, this runs on every platform.
            loader.internalAssets.unload(name);
        }catch (Exception e){
            // Logging instead of rethrowing lets dispose complete even when unloading fails.
            ServiceRegistry.logger.error(e.getMessage());
        }
    }

    private static class InternalModelLoader implements RenderSystem.ObjectFactory {
        @Override
        public SceneResource create(ResourceLoader loader, ResourceDescriptor descriptor) {
            final InternalModelDescriptor modelDescriptor = (InternalModelDescriptor) descriptor;

            Model model = modelDescriptor.source;
            if (model == null) {
                // load queues the handle and finishLoading blocks until it is loaded; there is no
                // null check, so a null from get would make BaseModel3D's model.createInstance()
                // call throw NullPointerException.
                loader.internalAssets.load(modelDescriptor.handle);
                loader.internalAssets.finishLoading();
                model = loader.internalAssets.get(modelDescriptor.handle.fileName, Model.class);
            }

            // The file name is the key that unload passes back to the internal asset manager.
            return new InternalModel3D(modelDescriptor.handle.fileName, model, loader);
        }
    }

    public static class InternalModelDescriptor extends ResourceDescriptor<Long> {

        public final AssetHandle handle;
        public final Model source = null;

        public InternalModelDescriptor(AssetHandle modelHandle) {
            super(InternalModel3D.typeId, RenderSystem.resourceGroup);
            this.handle = modelHandle;
        }

    }
}
