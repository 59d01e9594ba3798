/* Stand-in for the render API's compression cache (the engine can't be had): materials shared by id. */
package app.core.engine.api.compression.options;

import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.utils.ObjectMap;

public class CompressionCache {
    public final ObjectMap<String, Material> materials = new ObjectMap<>();
}
