/* Stand-in for the render API's scene resource (the engine can't be had). */
package app.core.engine.api.scene;

import com.badlogic.gdx.utils.Disposable;

public interface SceneResource extends Disposable {
}
