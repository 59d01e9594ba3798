/* Stand-in for the render API's asset handle (the engine can't be had): an asset by file name. */
package app.core.engine.api.assets.handle;

public class AssetHandle {
    public final String fileName;

    public AssetHandle(final String fileName) {
        this.fileName = fileName;
    }
}
