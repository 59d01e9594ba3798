/*
 * Stand-in for the render API's resource loader (the engine can't be had): it creates scene
 * resources from descriptors through the factories registered for their types, and holds the stores
 * of external models (files) and internal ones (the app's assets).
 */
package app.core.engine.api.scene;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.g3d.loader.ObjLoader;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.badlogic.gdx.utils.ObjectIntMap;
import com.badlogic.gdx.utils.ObjectMap;

import app.core.engine.api.assets.handle.AssetHandle;
import app.core.engine.api.graphics.model.Model;
import app.core.engine.api.scene.descriptor.ResourceDescriptor;
import app.core.engine.api.scene.render.RenderObject;

import java.util.function.Function;

public class ResourceLoader<K, V> {
    public final AssetStore externalAssets;
    public final AssetStore internalAssets;

    public ResourceLoader(final AssetStore externalAssets, final AssetStore internalAssets) {
        this.externalAssets = externalAssets;
        this.internalAssets = internalAssets;
    }

    @SuppressWarnings("unchecked")
    public V create(final ResourceDescriptor<K> descriptor) {
        return (V) RenderObject.factoryOf((Long) descriptor.type).create(this, descriptor);
    }

    /**
     * Models read from OBJ files by name, loaded once and counted: each load wants an unload. A
     * model that fails to read stays missing.
     */
    public static class AssetStore {
        private final Function<String, FileHandle> files;
        private final Array<AssetHandle> queue = new Array<>();
        private final ObjectMap<String, Model> models = new ObjectMap<>();
        private final ObjectIntMap<String> loads = new ObjectIntMap<>();

        public AssetStore(final Function<String, FileHandle> files) {
            this.files = files;
        }

        public void load(final AssetHandle handle) {
            queue.add(handle);
        }

        public void finishLoading() {
            for (final AssetHandle handle : queue) {
                if (!models.containsKey(handle.fileName)) {
                    try {
                        models.put(handle.fileName, Model.of(new ObjLoader().loadModelData(files.apply(handle.fileName),
                            new ObjLoader.ObjLoaderParameters())));
                    } catch (final RuntimeException e) {
                        continue;
                    }
                }
                loads.getAndIncrement(handle.fileName, 0, 1);
            }
            queue.clear();
        }

        public <T> T get(final String fileName, final Class<T> type) {
            return type.cast(models.get(fileName));
        }

        public void unload(final String fileName) {
            final Model model = models.get(fileName);
            if (model == null) {
                throw new GdxRuntimeException("Asset not loaded: " + fileName);
            }
            if (loads.getAndIncrement(fileName, 0, -1) == 1) {
                models.remove(fileName);
                loads.remove(fileName, 0);
                model.dispose();
            }
        }
    }
}
