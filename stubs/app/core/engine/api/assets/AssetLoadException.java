/* Stand-in for the render API's asset error (the engine can't be had). */
package app.core.engine.api.assets;

public class AssetLoadException extends RuntimeException {
    public AssetLoadException(final String source, final String message) {
        super(source + ": " + message);
    }
}
