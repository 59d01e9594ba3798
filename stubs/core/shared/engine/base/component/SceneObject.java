/*
 * Stand-in for the 3D engine's scene object (the engine can't be had): what the engine asks of an
 * object of its scene: its components, picking, bounds, shading and crop mask.
 */
package core.shared.engine.base.component;

import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.Ray;

import core.shared.app.scene.model.command.actions.ActionAttribute;
import core.shared.app.scene.model.geometry.ConvexHull;
import core.shared.app.scene.model.geometry.OrientedBoundingBox;
import core.shared.app.scene.model.parts.BoundingPart;
import core.shared.app.scene.model.visitor.ObjectVisitor;
import core.shared.engine.base.graphics.model.instance.picking.Precision;
import core.shared.engine.base.graphics.model.instance.picking.RayHit;
import core.shared.engine.base.shading.context.ShadeContext;
import core.shared.engine.base.util.Bag;

import java.util.Map;

public interface SceneObject {
    void accept(ObjectVisitor visitor);

    void actionAttributes(ActionAttribute action, String value);

    void addNewComponent(Component component);

    boolean removeComponent(Component component);

    <ComponentType extends Component> Bag<ComponentType> getComponent(int componentId);

    void addCropMask(boolean masked);

    boolean applyShade(ShadeContext context);

    boolean applyShade(ShadeContext context, Bag<String> labels);

    void backupMaterials();

    boolean restoreDefaultMaterials();

    boolean get2DPick(Vector2 at);

    RayHit intersect(Ray inputRay);

    RayHit intersect(Ray inputRay, Precision precision);

    void setPrecision(Precision precision);

    OrientedBoundingBox getObjectBoundingBox();

    OrientedBoundingBox getWorldBoundingBox();

    OrientedBoundingBox getWorldBoundingBox(Matrix4 matrix, Vector3 translation);

    ConvexHull getObjectHull();

    ConvexHull getWorldHull();

    Map<BoundingPart, OrientedBoundingBox> getInnerOBBs();

    OrientedBoundingBox getExternalModelBB();
}
