/*
 * Stand-in for the 3D engine's model part (the engine can't be had): the geometry of an instance,
 * its model's triangles under the nodes' transforms: its bounds, hull and ray hits, computed with
 * libGDX's math. Local means in the instance's space, world under the instance's transform.
 */
package core.shared.app.scene.model.render.gdx.instance;

import com.badlogic.gdx.math.Intersector;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.BoundingBox;
import com.badlogic.gdx.math.collision.Ray;
import com.badlogic.gdx.graphics.g3d.model.Node;
import com.badlogic.gdx.graphics.g3d.model.NodePart;

import core.shared.app.scene.model.geometry.ConvexHull;
import core.shared.app.scene.model.geometry.ModelBounds;
import core.shared.engine.base.graphics.model.instance.picking.Precision;
import core.shared.engine.base.graphics.model.instance.picking.RayHit;
import core.shared.engine.base.math.vector.mutable.MutableVector3;

public class ModelPart {
    public final GdxModelRepresentation model;
    public final ModelBounds bounds = new ModelBounds();

    public ModelPart(final GdxModelRepresentation model) {
        this.model = model;
        final BoundingBox box = new BoundingBox().inf();
        for (final Node node : model.gdxInstance.nodes) {
            extendBounds(node, box);
        }
        bounds.setFrom(box);
    }

    public ModelBounds localBounds() {
        return bounds;
    }

    public ModelBounds worldBounds() {
        final ModelBounds world = new ModelBounds();
        if (bounds.box.min.x <= bounds.box.max.x) {
            world.setFrom(new BoundingBox(bounds.box.min, bounds.box.max).mul(model.gdxInstance.transform));
        }
        return world;
    }

    /** The hull of the vertices, in local space. */
    public ConvexHull hull() {
        final ConvexHull hull = new ConvexHull();
        for (final Node node : model.gdxInstance.nodes) {
            addVertices(node, hull);
        }
        return hull;
    }

    private void addVertices(final Node node, final ConvexHull hull) {
        final Vector3 vertex = new Vector3();
        for (final NodePart nodePart : node.parts) {
            final float[] triangles = model.source.triangles.get(nodePart.meshPart.id);
            for (int index = 0; index < triangles.length; index += 3) {
                hull.add(vertex.set(triangles[index], triangles[index + 1], triangles[index + 2])
                    .mul(node.globalTransform));
            }
        }
        for (final Node child : node.getChildren()) {
            addVertices(child, hull);
        }
    }

    /**
     * The nearest hit of the ray with the bounds or the triangles, at its distance in world space.
     * The ray, in world space, is turned into local space in place.
     */
    public RayHit intersect(final MutableVector3 origin, final MutableVector3 direction, final Precision precision) {
        final Vector3 start = new Vector3(origin);
        final Matrix4 inverse = model.gdxInstance.transform.cpy().inv();
        final Vector3 end = new Vector3(origin).add(direction).mul(inverse);
        origin.mul(inverse);
        direction.set(end).sub(origin).nor();
        final Ray ray = new Ray(origin, direction);
        final Vector3 hit = new Vector3();
        final boolean didHit = precision == Precision.BOUNDS
            ? bounds.box.min.x <= bounds.box.max.x
                && Intersector.intersectRayBounds(ray, new BoundingBox(bounds.box.min, bounds.box.max), hit)
            : intersectNodes(model.gdxInstance.nodes, ray, hit);
        final Vector3 point = hit.cpy().mul(model.gdxInstance.transform);
        return didHit ? new RayHit(point, start.dst(point)) : RayHit.MISS;
    }

    /** Whether the ray hits the triangles of the nodes or their children; the nearest hit. */
    private boolean intersectNodes(final Iterable<Node> nodes, final Ray ray, final Vector3 nearest) {
        boolean didHit = false;
        final Vector3 hit = new Vector3();
        final Vector3 vertex = new Vector3();
        for (final Node node : nodes) {
            for (final NodePart nodePart : node.parts) {
                final float[] local = model.source.triangles.get(nodePart.meshPart.id);
                final float[] triangles = new float[local.length];
                for (int index = 0; index < local.length; index += 3) {
                    vertex.set(local[index], local[index + 1], local[index + 2]).mul(node.globalTransform);
                    triangles[index] = vertex.x;
                    triangles[index + 1] = vertex.y;
                    triangles[index + 2] = vertex.z;
                }
                if (Intersector.intersectRayTriangles(ray, triangles, hit)
                    && (!didHit || ray.origin.dst2(hit) < ray.origin.dst2(nearest))) {
                    nearest.set(hit);
                    didHit = true;
                }
            }
            if (intersectNodes(node.getChildren(), ray, hit)
                && (!didHit || ray.origin.dst2(hit) < ray.origin.dst2(nearest))) {
                nearest.set(hit);
                didHit = true;
            }
        }
        return didHit;
    }

    /** Extends the box with the box of each part of the node and its children, under their transforms. */
    public static void extendBounds(final Node node, final BoundingBox box) {
        final Vector3 corner = new Vector3();
        for (final NodePart nodePart : node.parts) {
            final Vector3 center = nodePart.meshPart.center;
            final Vector3 half = nodePart.meshPart.halfExtents;
            for (int index = 0; index < 8; index++) {
                box.ext(corner.set(
                    center.x + ((index & 1) == 0 ? -half.x : half.x),
                    center.y + ((index & 2) == 0 ? -half.y : half.y),
                    center.z + ((index & 4) == 0 ? -half.z : half.z)
                ).mul(node.globalTransform));
            }
        }
        for (final Node child : node.getChildren()) {
            extendBounds(child, box);
        }
    }
}
