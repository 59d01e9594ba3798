/*
 * Loads a model through the loader's external asset manager, blocking until loading finishes, and
 * wraps it as a render object named by the asset's file name. A null result throws
 * AssetLoadException. When disposed, the object unloads that asset by name on every platform
 * except WebGL.
 */
package app.render.model;

import app.core.backend.impl.common.graphics.model.instance.DefaultModelInstance;
import app.core.backend.impl.common.util.service.locator.registry.ServiceRegistry;
import app.core.engine.api.assets.AssetLoadException;
import app.core.engine.api.assets.handle.AssetHandle;
import app.core.engine.api.graphics.model.Model;
import app.core.engine.api.scene.ResourceLoader;
import app.core.engine.api.scene.SceneResource;
import app.core.engine.api.scene.descriptor.ResourceDescriptor;
import app.core.engine.api.scene.render.RenderObject;
import app.core.engine.api.scene.render.RenderSystem;
import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;

public class ExternalModel3D extends BaseModel3D {

    public static final long typeId = RenderObject.registerType("ExternalModel3D", new ExternalModelLoader());

    /**
     * Only the factory constructs this; the instance that BaseModel3D creates from the model must
     * be a DefaultModelInstance for the cast and initialize call to succeed.
     */
    private ExternalModel3D(String name, Model model, ResourceLoader<Long, RenderObject> loader) {
        super(name, model, loader);
        ((DefaultModelInstance) instance).initialize();
    }

    @Override
    public void unload() {
        // On WebGL the asset is not unloaded and stays in the manager.
        if (Gdx.app.getType() != Application.ApplicationType.WebGL) {
            try {
                loader.externalAssets.unload(name);
            }catch (Exception e){
                // Only the message is logged and nothing is rethrown, so dispose still finishes
                // when unloading fails.
                ServiceRegistry.logger.error(e.getMessage());
            }
        }
    }

    private static class ExternalModelLoader implements RenderSystem.ObjectFactory {
        @Override
        public SceneResource create(ResourceLoader loader, ResourceDescriptor descriptor) {
            final ExternalModelDescriptor modelDescriptor = (ExternalModelDescriptor) descriptor;

            loader.externalAssets.load(modelDescriptor.handle);
            // Blocks until every queued asset is loaded, so the get call below can find the model.
            loader.externalAssets.finishLoading();
            final Model model = loader.externalAssets.get(modelDescriptor.handle.fileName, Model.class);

            if (model == null) {
                throw new AssetLoadException("ExternalModel3D", "Error while loading the model");
            }

            // The file name becomes the name that unload later passes to the manager, so loading
            // and unloading use the same key.
            return new ExternalModel3D(modelDescriptor.handle.fileName, model, loader);
        }
    }

    public static class ExternalModelDescriptor extends ResourceDescriptor<Long> {

        public final AssetHandle handle;

        public ExternalModelDescriptor(AssetHandle modelHandle) {
            super(ExternalModel3D.typeId, RenderSystem.resourceGroup);
            this.handle = modelHandle;
        }

    }
}
