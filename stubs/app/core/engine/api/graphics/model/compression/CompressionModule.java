/* Stand-in for the render API's compression module (the engine can't be had): its factories by type. */
package app.core.engine.api.graphics.model.compression;

import java.util.HashMap;
import java.util.Map;

public class CompressionModule {
    public final Map<Class<?>, Factory> factories = new HashMap<>();

    public interface Factory {
        Object create();
    }
}
