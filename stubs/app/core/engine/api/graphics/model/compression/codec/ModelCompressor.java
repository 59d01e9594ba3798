/* Stand-in for the render API's model compressor (the engine can't be had). */
package app.core.engine.api.graphics.model.compression.codec;

import app.core.engine.api.collection.ObjectArray;
import app.core.engine.api.compression.options.CompressionCache;
import app.core.engine.api.graphics.model.Model;
import app.core.engine.api.graphics.model.instance.ModelInstance;

public interface ModelCompressor {
    /** One model holding the instances, as they are placed. */
    Model compress(ObjectArray<ModelInstance> pages, CompressionCache cache);
}
