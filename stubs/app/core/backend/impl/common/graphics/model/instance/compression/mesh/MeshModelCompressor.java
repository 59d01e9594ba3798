/*
 * Stand-in for the render backend's mesh compressor (the engine can't be had): one model with the
 * nodes of all the instances, each under its instance's transform, sharing the triangles and, through
 * the cache, the materials of the same id.
 */
package app.core.backend.impl.common.graphics.model.instance.compression.mesh;

import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.graphics.g3d.model.MeshPart;
import com.badlogic.gdx.graphics.g3d.model.Node;
import com.badlogic.gdx.graphics.g3d.model.NodePart;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.utils.ObjectMap;

import app.core.engine.api.collection.ObjectArray;
import app.core.engine.api.compression.options.CompressionCache;
import app.core.engine.api.graphics.model.Model;
import app.core.engine.api.graphics.model.compression.codec.ModelCompressor;
import app.core.engine.api.graphics.model.instance.ModelInstance;
import core.shared.app.scene.model.render.gdx.instance.GdxModelRepresentation;

/**
 * Copies every node of each instance into one new libGDX model and bakes the instance transform
 * times the node's global transform into it. Mesh part ids get the page index as a prefix, so
 * equal ids from different instances stay apart. Materials are reused through the cache by id, so
 * the first copy made for an id wins.
 */
public class MeshModelCompressor implements ModelCompressor {
    @Override
    public Model compress(final ObjectArray<ModelInstance> pages, final CompressionCache cache) {
        final com.badlogic.gdx.graphics.g3d.Model model = new com.badlogic.gdx.graphics.g3d.Model();
        final ObjectMap<String, float[]> triangles = new ObjectMap<>();
        for (int page = 0; page < pages.size; page++) {
            final GdxModelRepresentation instance = (GdxModelRepresentation) pages.get(page);
            for (final Node source : instance.gdxInstance.nodes) {
                final Node node = new Node();
                node.id = source.id;
                final Matrix4 transform = new Matrix4(instance.gdxInstance.transform).mul(source.globalTransform);
                transform.getTranslation(node.translation);
                transform.getRotation(node.rotation, true);
                transform.getScale(node.scale);
                for (final NodePart sourcePart : source.parts) {
                    final MeshPart meshPart = new MeshPart(sourcePart.meshPart);
                    meshPart.id = page + "/" + meshPart.id;
                    triangles.put(meshPart.id, instance.source.triangles.get(sourcePart.meshPart.id));
                    model.meshParts.add(meshPart);
                    Material material = cache.materials.get(sourcePart.material.id);
                    if (material == null) {
                        material = sourcePart.material.copy();
                        cache.materials.put(material.id, material);
                    }
                    if (!model.materials.contains(material, true)) {
                        model.materials.add(material);
                    }
                    node.parts.add(new NodePart(meshPart, material));
                }
                model.nodes.add(node);
            }
        }
        model.calculateTransforms();
        return new Model(model, triangles);
    }
}
