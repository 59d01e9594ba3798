/* Stand-in for the 3D engine's action attributes (the engine can't be had): none is used. */
package core.shared.app.scene.model.command.actions;

public enum ActionAttribute {
}
