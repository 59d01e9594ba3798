/* Stand-in for the render API's settings (the engine can't be had). */
package app.core.engine.api.scene.render;

public final class RenderSettings {
    public static boolean renderingDisabled;

    private RenderSettings() {
    }
}
