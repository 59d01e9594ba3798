/*
 * Stand-in for the render API's model (the engine can't be had): a libGDX model whose mesh parts
 * keep their triangles here, by id, instead of in GPU meshes; nothing is drawn.
 */
package app.core.engine.api.graphics.model;

import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute;
import com.badlogic.gdx.graphics.g3d.model.MeshPart;
import com.badlogic.gdx.graphics.g3d.model.Node;
import com.badlogic.gdx.graphics.g3d.model.NodePart;
import com.badlogic.gdx.graphics.g3d.model.data.ModelData;
import com.badlogic.gdx.graphics.g3d.model.data.ModelMaterial;
import com.badlogic.gdx.graphics.g3d.model.data.ModelMesh;
import com.badlogic.gdx.graphics.g3d.model.data.ModelMeshPart;
import com.badlogic.gdx.graphics.g3d.model.data.ModelNode;
import com.badlogic.gdx.graphics.g3d.model.data.ModelNodePart;
import com.badlogic.gdx.math.collision.BoundingBox;
import com.badlogic.gdx.utils.Disposable;
import com.badlogic.gdx.utils.ObjectMap;

import app.core.backend.impl.common.graphics.model.instance.DefaultModelInstance;
import app.core.engine.api.graphics.model.instance.ModelInstance;

/**
 * Builds the libGDX model from loaded data. For each indexed vertex, it copies the first three
 * floats starting at index × stride, where the stride is the sum of the attributes' components.
 * For example, with position, normal and UV the stride is 3+3+2=8, so index 5 starts at 40.
 * Indices are read as unsigned 16-bit values, and each part's centre, half extents and radius come
 * from the bounding box of those positions.
 */
public class Model implements Disposable {
    public final com.badlogic.gdx.graphics.g3d.Model gdxModel;
    /** The triangles of each mesh part, by id: nine coordinates each, in the space of its node. */
    public final ObjectMap<String, float[]> triangles;
    public boolean disposed;

    public Model(final com.badlogic.gdx.graphics.g3d.Model gdxModel, final ObjectMap<String, float[]> triangles) {
        this.gdxModel = gdxModel;
        this.triangles = triangles;
    }

    /** The model of loaded data: its nodes, materials and the triangles of its mesh parts. */
    public static Model of(final ModelData data) {
        final com.badlogic.gdx.graphics.g3d.Model model = new com.badlogic.gdx.graphics.g3d.Model();
        final ObjectMap<String, float[]> triangles = new ObjectMap<>();
        for (final ModelMesh mesh : data.meshes) {
            int stride = 0;
            for (final VertexAttribute attribute : mesh.attributes) {
                stride += attribute.numComponents;
            }
            for (final ModelMeshPart meshPart : mesh.parts) {
                final float[] positions = new float[meshPart.indices.length * 3];
                final BoundingBox box = new BoundingBox().inf();
                for (int index = 0; index < meshPart.indices.length; index++) {
                    final int vertex = (meshPart.indices[index] & 0xffff) * stride;
                    System.arraycopy(mesh.vertices, vertex, positions, index * 3, 3);
                    box.ext(mesh.vertices[vertex], mesh.vertices[vertex + 1], mesh.vertices[vertex + 2]);
                }
                final MeshPart part = new MeshPart(meshPart.id, null, 0, meshPart.indices.length, meshPart.primitiveType);
                box.getCenter(part.center);
                box.getDimensions(part.halfExtents).scl(0.5f);
                part.radius = part.halfExtents.len();
                model.meshParts.add(part);
                triangles.put(meshPart.id, positions);
            }
        }
        for (final ModelMaterial material : data.materials) {
            model.materials.add(new Material(material.id, ColorAttribute.createDiffuse(material.diffuse)));
        }
        for (final ModelNode nodeData : data.nodes) {
            final Node node = new Node();
            node.id = nodeData.id;
            if (nodeData.translation != null) {
                node.translation.set(nodeData.translation);
            }
            for (final ModelNodePart nodePart : nodeData.parts) {
                node.parts.add(new NodePart(partOf(model, nodePart.meshPartId), model.getMaterial(nodePart.materialId)));
            }
            model.nodes.add(node);
        }
        model.calculateTransforms();
        return new Model(model, triangles);
    }

    private static MeshPart partOf(final com.badlogic.gdx.graphics.g3d.Model model, final String id) {
        for (final MeshPart part : model.meshParts) {
            if (part.id.equals(id)) {
                return part;
            }
        }
        return null;
    }

    public ModelInstance createInstance() {
        return new DefaultModelInstance(this);
    }

    @Override
    public void dispose() {
        gdxModel.dispose();
        disposed = true;
    }
}
