/*
 * Keeps the model and 2D shape representations attached to one scene object, and applies each
 * object-level operation (visibility, selection, crop masking, shading, picking, hulls) to them in
 * turn. Components come in through addNewComponent, which brings their selection and crop entries
 * in line with the object's flags and visibility, then calls updateMatrix so the new instance
 * takes the object transform through its placement. The bounding boxes are cached: adding a model,
 * updateMatrix and centerInstanceToPos set isBoundingBoxDirty, and the next bounding-box getter
 * rebuilds both boxes. Referencer registration follows the lifecycle: added on construction and
 * show, removed on hide, remove and finalize.
 */
package com.talrerel.quadenix.visualization.gdxengine.basics3d.model;

import com.badlogic.gdx.graphics.g3d.model.Node;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.BoundingBox;
import com.badlogic.gdx.math.collision.Ray;
import com.talrerel.quadenix.visualization.gdxengine.interfaces.Model3D;

import core.shared.app.scene.model.cleanup.ObjectCleaner;
import core.shared.app.scene.model.command.actions.ActionAttribute;
import core.shared.app.scene.model.geometry.ConvexHull;
import core.shared.app.scene.model.geometry.ModelBounds;
import core.shared.app.scene.model.geometry.OrientedBoundingBox;
import core.shared.app.scene.model.parts.BoundingPart;
import core.shared.app.scene.model.render.gdx.instance.GdxModelRepresentation;
import core.shared.app.scene.model.render.gdx.instance.ModelPart;
import core.shared.app.scene.model.visitor.ObjectVisitor;
import core.shared.engine.base.component.Component;
import core.shared.engine.base.component.SceneObject;
import core.shared.engine.base.component.model.ModelRepresentation;
import core.shared.engine.base.component.model.ModelShader;
import core.shared.engine.base.component.model.stage.crop.CropStage;
import app.render.selection.SelectionStage;
import core.shared.engine.base.component.shape.ComponentIds;
import core.shared.engine.base.component.shape.ShapeRepresentation;
import core.shared.engine.base.graphics.model.instance.ModelInstance;
import core.shared.engine.base.graphics.model.instance.picking.Precision;
import core.shared.engine.base.graphics.model.instance.picking.RayHit;
import core.shared.engine.base.math.matrix.MatrixAdapter;
import core.shared.engine.base.math.vector.mutable.MutableVector3;
import core.shared.engine.base.shading.context.ShadeContext;
import core.shared.engine.base.util.Bag;

import java.util.Map;

/**
 * Objet 3D avec un modèle et une collision.
 *
 * Modèle -> ModelInstance
 *
 */
public abstract class SimpleObj extends BasicObj implements SceneObject {
    /**
     * The references to use to merge with the visual representation of this viewable
     * object.
     */
    public final Bag<ModelRepresentation> modelRepresentations = new Bag<>(16);
    /**
     * 2D shapes hit-tested by get2DPick and returned for ComponentIds.SHAPE_ID; they play no part
     * in bounds or 3D picking.
     */
    public final Bag<ShapeRepresentation> shapeRepresentations = new Bag<>(16);
    /**
     * Union of the local boxes of all model parts, rebuilt by updateBoundingBoxes; read it through
     * getObjectBoundingBox so the cache is refreshed first.
     */
    public final OrientedBoundingBox boundingBox = new OrientedBoundingBox();
    /**
     * The local box transformed by mat, with its position then replaced by getPosition().
     */
    public final OrientedBoundingBox worldBoundingBox = new OrientedBoundingBox();
    /**
     * Starts true so the first bounding-box read builds both boxes, even though no model has been
     * added yet.
     */
    public boolean isBoundingBoxDirty = true;
    public boolean selection = false;
    /**
     * Copied onto each representation's crop entry when the representation is added, and by
     * enableCropEffect and disableCropEffect.
     */
    public boolean isCropped = false;
    public boolean useZoneSelection;

    /**
     * Field initializers have run by the time this body executes, so the bags exist but are empty;
     * the crop calls below therefore only set isCropped, which later reaches each model through
     * addNewComponent.
     */
    public SimpleObj(final BasicObj obj) {
        super(obj);
        if (obj != null) {
            if (obj.isCropped()) {
                enableCropEffect();
            } else {
                disableCropEffect();
            }
            useZoneSelection = obj.isUseZoneSelection();
        }

        // Updating the reference system.
        Referencer.add(this);
        // When the source object is a ComposedObj, the new object becomes one of its children.
        if (obj instanceof ComposedObj) {
            ((ComposedObj) obj).addChild(this);
        }
    }

    @Override
    public void accept(final ObjectVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public void actionAttributes(final ActionAttribute action, final String value) {
        // Every call ends in a NullPointerException, whatever the action or value.
        throw new NullPointerException();
    }

    /**
     * Adds this instance to the entries for the crop effect, or releases its entries.
     */
    @Override
    public void addCropMask(final boolean masked) {
        // Representations without a CropStage component are skipped; masked adds the entry's
        // representation to the CropStage list for its key, unmasked releases the entry.
        for (final ModelRepresentation representation : modelRepresentations) {
            final CropStage.CropEntry cropEntry =
                (CropStage.CropEntry) representation.components.get(CropStage.class);
            if (cropEntry == null) {
                continue;
            }
            if (masked) {
                CropStage.entriesOf(cropEntry.key).add(cropEntry.representation);
            } else {
                cropEntry.release();
            }
        }
    }

    @Override
    public void addNewComponent(final Component component) {
        // Only models and shapes are stored; any other component is still shown or hidden and
        // still triggers updateMatrix.
        if (component instanceof ModelRepresentation) {
            final ModelRepresentation representation = (ModelRepresentation) component;
            final SelectionStage.SelectionEntry selectionEntry =
                (SelectionStage.SelectionEntry) representation.attachments.get(SelectionStage.class);
            if (selectionEntry != null) {
                // Rooms keep their selection entry invisible; setAsRoom applies the same rule to
                // models added earlier.
                selectionEntry.visible = !isARoom();
            }

            final CropStage.CropEntry cropEntry =
                (CropStage.CropEntry) representation.components.get(CropStage.class);
            if (cropEntry != null) {
                // Same mask rule as enableCropEffect and disableCropEffect, so a model added after
                // cropping matches the models already present.
                if (isCropped()) {
                    cropEntry.representation.renderState().set(CropStage.CROP_MASK, CropStage.CROP_MASK);
                } else {
                    cropEntry.reset();
                }
            }
            modelRepresentations.add(representation);
            isBoundingBoxDirty = true;
        } else if (component instanceof ShapeRepresentation) {
            shapeRepresentations.add((ShapeRepresentation) component);
        }

        // The new component's visibility follows the object's current isVisible, not its own
        // previous state.
        if (isVisible) {
            component.show();
        } else {
            component.hide();
        }

        // Places the new instance with the current object matrix; without it the instance keeps
        // its old transform until the next move.
        updateMatrix();
    }

    @Override
    public boolean applyShade(
        final ShadeContext context
    ) {
        // The non-short-circuit &= still shades every model after one fails; results true, false,
        // true give false, and an empty bag gives true.
        boolean valid = true;
        for (final ModelRepresentation model : modelRepresentations) {
            // Each model is shaded over its own instance's zone ids, unlike the overload below,
            // which passes the same labels to every model.
            final Bag<String> zoneIds = model.instance.zoneIds();
            valid &= model.shader.shade(context, zoneIds, model);
        }
        return valid;
    }

    @Override
    public boolean applyShade(
        final ShadeContext context,
        final Bag<String> labels
    ) {
        boolean valid = true;
        for (final ModelRepresentation model : modelRepresentations) {
            valid &= model.shader.shade(context, labels, model);
        }
        return valid;
    }

    /**
     * Sauvegarde les matériaux actuellement en mémoire.
     */
    @Override
    public void backupMaterials() {
        // Each instance is cast to GdxModelRepresentation, so any other kind of instance throws
        // ClassCastException here.
        for (final ModelRepresentation modelInstance : modelRepresentations) {
            ((GdxModelRepresentation) modelInstance.instance).backup();
        }
    }

    @Override
    public void centerInstanceToPos(final Model3D.Orientation orientation) {
        for (final ModelRepresentation model : modelRepresentations) {
            final MutableVector3 offset =
                ((GdxModelRepresentation) model.instance).part.localBounds().offset();

            // Wall objects lose the z component of the offset, all others lose y, so the model is
            // centred along the two remaining axes only.
            if (orientation != Model3D.Orientation.wall) {
                offset.y = 0;
            } else {
                offset.z = 0;
            }

            final ModelPart part = ((GdxModelRepresentation) model.instance).part;
            // Negating the offset moves the nodes back onto the origin; an offset of (2, 1, 3) on
            // a non-wall object becomes (2, 0, 3), then (-2, 0, -3) is added to every node
            // translation.
            offset.scale(-1);
            for (final Node node : part.model.gdxInstance.nodes) {
                node.translation.add(offset.x, offset.y, offset.z);
                // Recursive recalculation brings each node's children up to date with its new
                // translation before the bounds are measured.
                node.calculateTransforms(true);
            }

            // Recompute the local bounds from the translated nodes.
            final BoundingBox box = new BoundingBox();
            final ModelBounds bounds = part.bounds;
            // The cached bounds and point list are emptied so that nothing from before the move
            // remains in the new bounds.
            bounds.box.reset();
            bounds.points.clr();
            final int size = part.model.gdxInstance.nodes.size;
            for (int index = 0; index < size; index++) {
                ModelPart.extendBounds(part.model.gdxInstance.nodes.get(index), box);
            }
            part.bounds.setFrom(box);
        }
        // The object boxes are built from these part bounds, so they must be rebuilt on the next
        // read.
        isBoundingBoxDirty = true;
    }

    @Override
    public void clearAll() {
        // Deselecting first resets the selection entries before ObjectCleaner works on the object.
        deselect();
        ObjectCleaner.clean(this);
    }

    @Override
    public void deselect() {
        selection = false;
        for (final ModelRepresentation model : modelRepresentations) {
            final SelectionStage.SelectionEntry entry =
                (SelectionStage.SelectionEntry) model.attachments.get(SelectionStage.class);
            if (entry != null) {
                entry.reset();
            }
        }
    }

    @Override
    public final void disableCropEffect() {
        // Final, so the call in the constructor cannot run a subclass override; resetting each
        // crop entry clears its mask.
        isCropped = false;
        for (final ModelRepresentation model : modelRepresentations) {
            final CropStage.CropEntry entry =
                (CropStage.CropEntry) model.components.get(CropStage.class);
            if (entry != null) {
                entry.reset();
            }
        }
    }

    @Override
    public final void enableCropEffect() {
        // Writes CROP_MASK into the render state of each cropped representation, using the same
        // value as both bits and mask.
        isCropped = true;
        for (final ModelRepresentation model : modelRepresentations) {
            final CropStage.CropEntry entry =
                (CropStage.CropEntry) model.components.get(CropStage.class);
            if (entry != null) {
                entry.representation.renderState()
                    .set(CropStage.CROP_MASK, CropStage.CROP_MASK);
            }
        }
    }

    @Override
    public void finalize() throws Throwable {
        super.finalize();
        Referencer.remove(this);
    }

    @Override
    public boolean get2DPick(final Vector2 at) {
        // The non-short-circuit |= runs the hit test on every enabled shape; the result is true if
        // any of them hits, and false when there are no shapes.
        boolean didHit = false;
        for (final ShapeRepresentation shape : shapeRepresentations) {
            if (shape.isEnabled()) {
                didHit |= shape.hitTest(at.x, at.y);
            }
        }
        return didHit;
    }

    @Override
    public <ComponentType extends Component> Bag<ComponentType> getComponent(final int componentId) {
        // Returns the live bags, not copies, through an unchecked cast; the caller must ask for a
        // matching type, and any other id yields null.
        if (componentId == ModelShader.MODEL_ID) {
            @SuppressWarnings("unchecked")
            final Bag<ComponentType> cast = (Bag<ComponentType>) modelRepresentations;
            return cast;
        }
        if (componentId == ComponentIds.SHAPE_ID) {
            @SuppressWarnings("unchecked")
            final Bag<ComponentType> cast = (Bag<ComponentType>) shapeRepresentations;
            return cast;
        }
        return null;
    }

    public ModelInstance getModelInstance() {
        // Only the first model's instance is returned, or null when no model has been added.
        return modelRepresentations.size > 0 ?
            modelRepresentations.get(0).instance : null;
    }

    @Override
    public OrientedBoundingBox getObjectBoundingBox() {
        // Both getters rebuild both boxes and clear the shared flag, so after one of them runs the
        // other returns its cached box.
        if (isBoundingBoxDirty) {
            updateBoundingBoxes();
            isBoundingBoxDirty = false;
        }
        return boundingBox;
    }

    @Override
    public ConvexHull getObjectHull() {
        // Hulls stay in local space here; null or invalid part hulls are skipped, and an empty
        // hull is returned when none qualifies.
        final ConvexHull basicHull = new ConvexHull();
        for (final ModelRepresentation model : modelRepresentations) {
            final ConvexHull modelHull =
                ((GdxModelRepresentation) model.instance).part.hull();
            if (modelHull != null && modelHull.isValid()) {
                basicHull.merge(modelHull);
            }
        }
        return basicHull;
    }

    @Override
    public Map<BoundingPart, OrientedBoundingBox> getInnerOBBs() {
        return null;
    }

    @Override
    public OrientedBoundingBox getExternalModelBB() {
        return null;
    }

    @Override
    public OrientedBoundingBox getWorldBoundingBox() {
        if (isBoundingBoxDirty) {
            updateBoundingBoxes();
            isBoundingBoxDirty = false;
        }
        return worldBoundingBox;
    }

    /**
     * @return The mesh convex hull
     */
    @Override
    public ConvexHull getWorldHull() {
        final ConvexHull basicHull = new ConvexHull();

        for (final ModelRepresentation m : modelRepresentations) {
            final ModelPart part = ((GdxModelRepresentation) m.instance).part;
            final ConvexHull modelHull = part.hull();
            if (modelHull == null) {
                continue;
            }
            // Each part hull is moved by the instance transform, which holds the object position.
            modelHull.transform(part.model.gdxInstance.transform);
            // Validity is checked after the transform, so only transformed hulls are merged.
            if (modelHull.isValid()) {
                basicHull.merge(modelHull);
            }
        }

        return basicHull;
    }

    /**
     * Returns the list of all zones ids for all models for this instance.
     */
    public Bag<String> getZoneIds() {
        // Zone ids are appended in representation order, one instance after another.
        final Bag<String> ids = new Bag<>(16);
        for (final ModelRepresentation reference : modelRepresentations) {
            ids.addAll(reference.instance.zoneIds());
        }
        return ids;
    }

    @Override
    public void hide() {
        // Representations are hidden and the object is unregistered before BasicObj's hide runs;
        // show does the same steps in reverse.
        for (final ModelRepresentation model : modelRepresentations) {
            model.visible = false;
        }
        for (final ShapeRepresentation shape : shapeRepresentations) {
            shape.visible = false;
        }
        Referencer.remove(this);
        super.hide();
    }

    /**
     * Renvoie la position où le rayon intercepte l'objet. RayHit.MISS si pas
     * d'intersection.
     *
     * @param inputRay Le rayon venant du caméra
     */
    @Override
    public RayHit intersect(
        final Ray inputRay
    ) {
        // These two vectors are reused, so they are reset from the ray before each part, because
        // part.intersect may change them.
        final MutableVector3 origin = new MutableVector3(0);
        final MutableVector3 direction = new MutableVector3(0);

        for (final ModelRepresentation m : modelRepresentations) {
            final ModelPart part = ((GdxModelRepresentation) m.instance).part;

            origin.set(inputRay.origin.x, inputRay.origin.y, inputRay.origin.z);
            direction.set(inputRay.direction.x, inputRay.direction.y, inputRay.direction.z);

            // Uses each model's own precision as set by setPrecision, and returns the first hit in
            // bag order, not the nearest one.
            final RayHit hit = part.intersect(origin, direction, m.precision);
            if (hit.isHit()) {
                return hit;
            }
        }
        return RayHit.MISS;
    }

    @Override
    /**
     * @param inputRay The ray coming from the camera
     * @param precision The precision to use to intersect.
     * @return The position where the ray hits given precision feature.
     */
    public RayHit intersect(
        final Ray inputRay,
        final Precision precision
    ) {
        // Keeps the closest hit over all parts; hits at distances 5 and 3 give the one at 3, and
        // no hit gives RayHit.MISS.
        RayHit nearestHit = null;
        for (final ModelRepresentation m : modelRepresentations) {
            final ModelPart part = ((GdxModelRepresentation) m.instance).part;
            // Each part gets the ray's own origin and direction, as part.intersect changes them.
            final MutableVector3 origin = new MutableVector3(
                inputRay.origin.x,
                inputRay.origin.y,
                inputRay.origin.z
            );
            final MutableVector3 direction =
                new MutableVector3(
                    inputRay.direction.x,
                    inputRay.direction.y,
                    inputRay.direction.z
                );
            final RayHit hit = part.intersect(origin, direction, precision);
            // Strict < means that on equal distances the earlier representation wins.
            if (hit.isHit() && (nearestHit == null || hit.distance < nearestHit.distance)) {
                nearestHit = hit;
            }
        }

        return nearestHit == null ? RayHit.MISS : nearestHit;
    }

    @Override
    public final boolean isCropped() {
        return isCropped;
    }

    @Override
    public boolean isSelected() {
        return selection;
    }

    @Override
    public boolean isUseZoneSelection() {
        return useZoneSelection;
    }

    @Override
    public void remove() {
        // Selection is reset and cleaning done first, then the object is unregistered and its body
        // released.
        clearAll();
        Referencer.remove(this);
        unRefBody();
    }

    @Override
    public boolean removeComponent(final Component component) {
        // The result is Bag.remove's; components that are neither models nor shapes return false.
        if (component instanceof ModelRepresentation) {
            return modelRepresentations.remove(component);
        } else if (component instanceof ShapeRepresentation) {
            return shapeRepresentations.remove(component);
        } else {
            return false;
        }
    }

    @Override
    public boolean restoreDefaultMaterials() {
        boolean valid = true;
        for (final ModelRepresentation m : modelRepresentations) {
            final GdxModelRepresentation modelInstance =
                (GdxModelRepresentation) m.instance;
            // Accumulated with & like applyShade, so every model is restored even after one
            // restore fails.
            valid &= modelInstance.materialSet.restore(
                modelInstance.gdxInstance.materials,
                null, modelInstance
            );
        }
        return valid;
    }

    @Override
    public void select(final String... zoneIds) {
        selection = true;
        for (final ModelRepresentation model : modelRepresentations) {
            final SelectionStage.SelectionEntry entry =
                (SelectionStage.SelectionEntry) model.attachments.get(SelectionStage.class);

            if (entry != null) {
                // Update selection entries.
                SelectionStage.entriesOf(entry.key).add(entry.representation);

                entry.dirty = true;
                entry.labels.clear();
                // Explicit ids replace the labels; select("a", "b") selects zones a and b, while
                // select() selects every zone of the instance.
                if (zoneIds.length > 0) {
                    entry.labels.addEach(zoneIds);
                } else {
                    entry.labels.addAll(entry.representation.instance.zoneIds());
                }
            }
        }
    }

    @Override
    public void setAsRoom(final boolean value) {
        // super.setAsRoom updates the room flag first, so isARoom() below already returns the new
        // value.
        super.setAsRoom(value);
        for (final ModelRepresentation model : modelRepresentations) {
            final SelectionStage.SelectionEntry entry =
                (SelectionStage.SelectionEntry) model.attachments.get(SelectionStage.class);

            if (entry != null) {
                entry.visible = !isARoom();
            }
        }
    }

    @Override
    public void setPrecision(final Precision precision) {
        // Only the one-argument intersect reads this per-model precision; the two-argument
        // overload uses the precision it is given.
        for (final ModelRepresentation model : modelRepresentations) {
            model.precision = precision;
        }
    }

    @Override
    public final void setUseZoneSelection(final boolean useZoneSelection) {
        this.useZoneSelection = useZoneSelection;
    }

    /**
     * Afficher l'objet dans le monde en mettant visible à true.
     */
    @Override
    public void show() {
        for (final ModelRepresentation model : modelRepresentations) {
            model.visible = true;
        }
        for (final ShapeRepresentation shape : shapeRepresentations) {
            shape.visible = true;
        }
        Referencer.add(this);
        super.show();
    }

    /**
     * Applies the translation to the shadow by acting directly on a node transform.
     *
     * @param tx x translation
     * @param ty y translation
     * @param tz z translation
     */
    public void translateShadows(final float tx, final float ty, final float tz) {
        for (final ModelRepresentation model : modelRepresentations) {
            final GdxModelRepresentation modelInstance =
                (GdxModelRepresentation) model.instance;

            // The node's global transform is moved directly, so a later calculateTransforms on
            // that node recomputes it from the local transform and drops this shift.
            final Node shadowNode = modelInstance.findNode(modelInstance.gdxInstance.nodes);

            if (shadowNode != null) {
                shadowNode.globalTransform
                    .translate(tx, ty, tz);
            }
        }
    }

    public void updateBoundingBoxes() {
        boundingBox.reset();
        for (final ModelRepresentation m : modelRepresentations) {
            final OrientedBoundingBox box = ((GdxModelRepresentation) m.instance)
                .part.localBounds().box;
            // && binds tighter than ||: valid part boxes are always merged, and an empty part box
            // is merged only while the union is still empty.
            if (box.isValid() || boundingBox.isEmpty() && box.isEmpty()) {
                boundingBox.union(box);
            }
        }

        // The world box starts from the local union, then is transformed by mat and finally moved
        // to the object position.
        worldBoundingBox.set(boundingBox);
        worldBoundingBox.transform(mat);
        worldBoundingBox.position.set(getPosition());
    }

    @Override
    public void updateMatrix() {
        super.updateMatrix();
        if (modelRepresentations != null) {
            for (final ModelRepresentation m : modelRepresentations) {
                final ModelInstance instance = m.instance;
                // The object matrix goes through this representation's placement, and the result
                // becomes the gdx instance transform.
                final MatrixAdapter transform = new MatrixAdapter(getMatrix().val);
                ((GdxModelRepresentation) instance)
                    .placement
                    .apply(transform);
                ((GdxModelRepresentation) instance)
                    .gdxInstance
                    .transform.set(
                        transform.matrix
                    );
            }
        }
        // Set even when there are no models, so the next bounding-box read recomputes from the new
        // matrix.
        isBoundingBoxDirty = true;
    }

    @Override
    public OrientedBoundingBox getWorldBoundingBox(
        final Matrix4 matrix,
        final Vector3 translation
    ) {
        // Builds a new box for each call from the given matrix and translation, without touching
        // the cached worldBoundingBox field.
        final OrientedBoundingBox worldBound = new OrientedBoundingBox(new Vector3());
        worldBound.setPosition(translation);
        worldBound.transform(matrix);
        for (final ModelRepresentation m : modelRepresentations) {
            final OrientedBoundingBox bb = ((GdxModelRepresentation) m.instance)
                .part.worldBounds().box;
            // An empty part box only moves the position while the result is still empty; valid
            // part boxes are merged.
            if (bb.isEmpty() && worldBound.isEmpty()) {
                worldBound.setPosition(bb.center);
            } else if (bb.isValid()) {
                worldBound.union(bb);
            }
        }
        // A result that stays empty after all parts is reset before it is returned.
        if (worldBound.isEmpty()) {
            worldBound.reset();
        }
        return worldBound;
    }

}
