/* Stand-in for the 3D engine's object visitor (the engine can't be had). */
package core.shared.app.scene.model.visitor;

import core.shared.engine.base.component.SceneObject;

public interface ObjectVisitor {
    void visit(SceneObject object);
}
