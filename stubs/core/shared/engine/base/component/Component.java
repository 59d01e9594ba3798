/* Stand-in for the 3D engine's component of a scene object (the engine can't be had). */
package core.shared.engine.base.component;

public abstract class Component {
    public boolean visible = true;

    public void show() {
        visible = true;
    }

    public void hide() {
        visible = false;
    }
}
