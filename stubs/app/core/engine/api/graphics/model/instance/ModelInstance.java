/* Stand-in for the render API's model instance (the engine can't be had). */
package app.core.engine.api.graphics.model.instance;

public interface ModelInstance extends core.shared.engine.base.graphics.model.instance.ModelInstance {
}
