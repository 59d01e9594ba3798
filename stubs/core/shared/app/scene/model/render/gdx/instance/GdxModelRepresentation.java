/*
 * Stand-in for the 3D engine's libGDX model instance (the engine can't be had): a libGDX instance of
 * a model, its placement in its object, its geometry part and the backup of its materials. Its zones
 * are its nodes with parts, the shadow's aside.
 */
package core.shared.app.scene.model.render.gdx.instance;

import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.graphics.g3d.model.Node;
import com.badlogic.gdx.graphics.g3d.model.NodePart;
import com.badlogic.gdx.utils.Array;

import app.core.engine.api.graphics.model.Model;
import app.core.engine.api.graphics.model.instance.ModelInstance;
import core.shared.engine.base.math.matrix.MatrixAdapter;
import core.shared.engine.base.util.Bag;

public class GdxModelRepresentation implements ModelInstance {
    /** The name of a model's shadow node. */
    public static final String SHADOW = "shadow";

    public final Model source;
    public final com.badlogic.gdx.graphics.g3d.ModelInstance gdxInstance;
    public final MatrixAdapter placement = new MatrixAdapter();
    public final MaterialSet materialSet = new MaterialSet();
    public final ModelPart part;

    public GdxModelRepresentation(final Model source) {
        this.source = source;
        gdxInstance = new com.badlogic.gdx.graphics.g3d.ModelInstance(source.gdxModel);
        part = new ModelPart(this);
    }

    @Override
    public Bag<String> zoneIds() {
        final Bag<String> ids = new Bag<>(16);
        addZones(gdxInstance.nodes, ids);
        return ids;
    }

    private static void addZones(final Iterable<Node> nodes, final Bag<String> ids) {
        for (final Node node : nodes) {
            if (!node.parts.isEmpty() && !SHADOW.equals(node.id)) {
                ids.add(node.id);
            }
            addZones(node.getChildren(), ids);
        }
    }

    /** Keeps a copy of the current materials. */
    public void backup() {
        materialSet.saved.clear();
        for (final Material material : gdxInstance.materials) {
            materialSet.saved.add(material.copy());
        }
    }

    /** The shadow node among these nodes and their children, or null. */
    public Node findNode(final Iterable<Node> nodes) {
        for (final Node node : nodes) {
            final Node found = SHADOW.equals(node.id) ? node : findNode(node.getChildren());
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The backed-up materials of an instance. */
    public static class MaterialSet {
        final Array<Material> saved = new Array<>();

        /**
         * Gives the materials, those of the owner's given zones or all when zones is null, back
         * their backed-up ids and attributes. False when nothing was backed up.
         */
        public boolean restore(final Array<Material> materials, final Bag<String> zones,
                               final GdxModelRepresentation owner) {
            if (saved.size != materials.size) {
                return false;
            }
            for (int index = 0; index < materials.size; index++) {
                final Material material = materials.get(index);
                if (zones == null || owner.inZones(material, zones)) {
                    material.clear();
                    material.set(saved.get(index));
                    material.id = saved.get(index).id;
                }
            }
            return true;
        }
    }

    private boolean inZones(final Material material, final Bag<String> zones) {
        for (final String zone : zones) {
            final Node node = gdxInstance.getNode(zone);
            if (node != null) {
                for (final NodePart nodePart : node.parts) {
                    if (nodePart.material == material) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
