package com.talrerel.quadenix.visualization.gdxengine.basics3d.model

import android.view.View
import app.core.engine.api.assets.handle.AssetHandle
import app.render.model.ExternalModel3D
import app.render.model.InternalModel3D
import com.badlogic.gdx.graphics.g3d.Material
import com.badlogic.gdx.math.Vector2
import com.badlogic.gdx.math.Vector3
import com.badlogic.gdx.math.collision.Ray
import com.talrerel.quadenix.android.optimumambiance.R
import com.talrerel.quadenix.visualization.gdxengine.interfaces.Model3D
import com.vendor.suite.android.activities.ConfiguratorActivity
import com.vendor.suite.visualization.gdxengine.Scene3D
import core.shared.app.scene.model.render.gdx.instance.GdxModelRepresentation
import core.shared.engine.base.component.Component
import core.shared.engine.base.component.model.ModelRepresentation
import core.shared.engine.base.component.model.ModelShader
import core.shared.engine.base.component.model.stage.crop.CropStage
import core.shared.engine.base.component.shape.ComponentIds
import core.shared.engine.base.component.shape.ShapeRepresentation
import core.shared.engine.base.graphics.model.instance.picking.Precision
import core.shared.engine.base.shading.context.ShadeContext
import core.shared.engine.base.util.Bag
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.android.controller.ActivityController
import testsupport.AppTest
import testsupport.Configurator
import testsupport.Configurator.button
import testsupport.Configurator.idle

/** The 3D object of the Oslo sofa in the configurator's scene: its model, its shadow and its footprint. */
class SimpleObjTest : AppTest() {
    private lateinit var configurator: ActivityController<ConfiguratorActivity>
    private val activity get() = configurator.get()
    private val scene get() = activity.scene3D
    private val sofa get() = scene.objects.values.single()
    private val instance get() = sofa.modelInstance as GdxModelRepresentation

    private fun open() {
        configurator = Configurator.open()
    }

    private fun shadow() = scene.loader.create(InternalModel3D.InternalModelDescriptor(AssetHandle(Scene3D.SHADOW)))

    private fun assertVector(expected: Vector3, actual: Vector3) = assertTrue("$expected != $actual", expected.epsilonEquals(actual, 1e-4f))

    @Test
    fun theObjectHoldsItsModelsAndShapesWhichTakeItsState() {
        open()
        val models = sofa.getComponent<ModelRepresentation>(ModelShader.MODEL_ID)
        assertEquals(listOf(ExternalModel3D::class.java, InternalModel3D::class.java), models.map { it.javaClass })
        assertSame(models.first().instance, sofa.modelInstance)
        // the zones of all the models: the shadow has none
        assertEquals(listOf("1", "2", "3", "4"), sofa.zoneIds.toList())
        val footprint = sofa.getComponent<ShapeRepresentation>(ComponentIds.SHAPE_ID).single()
        assertNull(sofa.getComponent<Component>(0))
        // only model and shape components are held
        assertFalse(sofa.removeComponent(object : Component() {}))
        assertTrue(sofa.removeComponent(footprint))
        assertTrue(sofa.getComponent<ShapeRepresentation>(ComponentIds.SHAPE_ID).isEmpty)
        // a model added to a hidden object is hidden, and placed with the object's matrix
        sofa.hide()
        val added = shadow()
        sofa.addNewComponent(added)
        assertFalse(added.visible)
        assertArrayEquals(sofa.matrix.`val`, (added.instance as GdxModelRepresentation).gdxInstance.transform.`val`, 0f)
        assertTrue(sofa.removeComponent(added))
    }

    @Test
    fun hiddenOrRemovedObjectsAreNotReferencedAndClearedOnesHoldNothing() {
        open()
        val sofa = sofa
        assertSame(sofa, Referencer.get(sofa.id))
        sofa.hide()
        assertTrue((sofa.modelRepresentations + sofa.shapeRepresentations).none { it.visible })
        assertEquals("Unreferenced object : ${sofa.id}", assertThrows(UnreferencedObjectException::class.java) { Referencer.get(sofa.id) }.message)
        sofa.show()
        assertTrue((sofa.modelRepresentations + sofa.shapeRepresentations).all { it.visible })
        assertSame(sofa, Referencer.get(sofa.id))
        // cleared: deselected, without components, still referenced
        sofa.clearAll()
        assertFalse(sofa.isSelected)
        assertEquals(0, sofa.modelRepresentations.size + sofa.shapeRepresentations.size)
        assertTrue(scene.renderSystem.objects.isEmpty)
        assertSame(sofa, Referencer.get(sofa.id))
        // the configurator closed, its objects are removed
        configurator.pause().stop().destroy()
        assertThrows(UnreferencedObjectException::class.java) { Referencer.get(sofa.id) }
    }

    @Test
    fun theCropMaskMarksTheModelsAndRegistersThemUnderTheirStage() {
        open()
        val models = sofa.modelRepresentations.toList()
        fun masked(model: ModelRepresentation) = model.renderState().flags and CropStage.CROP_MASK != 0
        sofa.enableCropEffect()
        assertTrue(sofa.isCropped && models.all(::masked))
        sofa.addCropMask(true)
        assertEquals(models, CropStage.entriesOf(scene.cropStage).toList())
        // a model added to a cropped object is masked, and an object made from it is cropped
        val added = shadow().also(scene.cropStage::attach)
        sofa.addNewComponent(added)
        assertTrue(masked(added))
        assertTrue(object : SimpleObj(sofa) {}.isCropped)
        sofa.addCropMask(false)
        assertTrue(CropStage.entriesOf(scene.cropStage).isEmpty())
        sofa.disableCropEffect()
        assertFalse(sofa.isCropped || sofa.modelRepresentations.any(::masked))
        // a model added to an uncropped object is unmasked
        val other = shadow().also(scene.cropStage::attach)
        other.renderState().set(CropStage.CROP_MASK, CropStage.CROP_MASK)
        sofa.addNewComponent(other)
        assertFalse(masked(other))
    }

    @Test
    fun shadesGoOnTheirZonesAndTheBackedUpMaterialsComeBack() {
        open()
        val content = activity.requireViewById<View>(R.id.content_frame)
        fun materials() = instance.gdxInstance.nodes.joinToString { "${it.id}=${it.parts.first().material.id}" }
        fun labels(vararg zones: String) = Bag<String>(2).apply { addEach(*zones) }
        assertEquals("1=1, 2=2, 3=3, 4=4", materials())
        // the shade chosen for the seat goes on the zones of its materials
        button(content, "Seat").performClick()
        idle()
        button(content, "Sand linen").performClick()
        idle()
        assertEquals("1=LIN-01, 2=LIN-01, 3=3, 4=4", materials())
        // on every zone of every model
        assertTrue(sofa.applyShade(ShadeContext(Material("VEL-01"))))
        assertEquals("1=VEL-01, 2=VEL-01, 3=VEL-01, 4=VEL-01", materials())
        // a label that names no zone fails, the others are shaded all the same
        assertFalse(sofa.applyShade(ShadeContext(Material("LEA-01")), labels("3", "9")))
        assertEquals("1=VEL-01, 2=VEL-01, 3=LEA-01, 4=VEL-01", materials())
        assertTrue(sofa.restoreDefaultMaterials())
        assertEquals("1=1, 2=2, 3=3, 4=4", materials())
        // a backup made now is what comes back next
        sofa.applyShade(ShadeContext(Material("LIN-02")), labels("4"))
        sofa.backupMaterials()
        sofa.applyShade(ShadeContext(Material("VEL-01")))
        assertTrue(sofa.restoreDefaultMaterials())
        assertEquals("1=1, 2=2, 3=3, 4=LIN-02", materials())
    }

    @Test
    fun aRayHitsTheFirstModelOrTheNearestAtAPrecisionAndAPointPicksAnEnabledShape() {
        open()
        // the sofa stands from x 0 to 2, its cushion 0.55 high in front, its back 0.9 high behind
        fun down(x: Float, z: Float) = Ray(Vector3(x, 5f, z), Vector3(0f, -1f, 0f))
        assertEquals(0.9f, sofa.intersect(down(1f, 0.3f), Precision.BOUNDS).point.y, 1e-4f)
        val cushion = sofa.intersect(down(1f, 0.3f), Precision.MESH)
        assertVector(Vector3(1f, 0.55f, 0.3f), cushion.point)
        assertEquals(4.45f, cushion.distance, 1e-4f)
        sofa.setPrecision(Precision.BOUNDS)
        assertEquals(0.9f, sofa.intersect(down(1f, 0.3f)).point.y, 1e-4f)
        // beside the sofa its shadow, a fifth wider, is hit; further nothing
        assertVector(Vector3(2.1f, 0f, 0.3f), sofa.intersect(down(2.1f, 0.3f), Precision.MESH).point)
        assertVector(Vector3(-0.1f, 0f, 0.3f), sofa.intersect(down(-0.1f, 0.3f)).point)
        assertFalse(sofa.intersect(down(3f, 0f), Precision.MESH).isHit)
        // a slanted ray meets the sofa's side before the shadow, scaled under it, at its distance in the world
        val from = Vector3(-4f, 1f, 0.3f)
        val side = sofa.intersect(Ray(from, Vector3(4f, -0.7f, 0f).nor()), Precision.MESH)
        assertTrue(side.point.y > 0f)
        assertEquals(from.dst(side.point), side.distance, 1e-4f)
        assertFalse(sofa.intersect(down(3f, 0f)).isHit)
        // on the floor plan, the footprint
        assertTrue(sofa.get2DPick(Vector2(1.5f, 0.4f)))
        assertFalse(sofa.get2DPick(Vector2(2.5f, 0f)))
        sofa.shapeRepresentations.single().enabled = false
        assertFalse(sofa.get2DPick(Vector2(1.5f, 0.4f)))
    }

    @Test
    fun boundsAreKeptUntilTheObjectMovesAndHullsHoldTheSolidModelsOnly() {
        open()
        val local = sofa.objectBoundingBox
        assertVector(Vector3(-1f, 0f, -0.45f), local.min)
        assertVector(Vector3(1f, 0.9f, 0.45f), local.max)
        val world = sofa.getWorldBoundingBox()
        assertVector(Vector3(0f, 0f, -0.45f), world.min)
        assertVector(Vector3(1f, 0f, 0f), world.position)
        sofa.setPosition(3f, 0f, 1f)
        assertSame(world, sofa.getWorldBoundingBox())
        assertVector(Vector3(2f, 0f, 0.55f), world.min)
        assertVector(Vector3(4f, 0.9f, 1.45f), world.max)
        // the flat shadow has no valid hull: the hulls are the sofa's
        val hull = sofa.objectHull
        assertTrue(hull.isValid)
        assertTrue(hull.points.all { it.x in -1f..1f && it.y in 0f..0.9f })
        val worldHull = sofa.worldHull
        assertEquals(hull.points.size, worldHull.points.size)
        hull.points.forEachIndexed { index, point -> assertVector(point.cpy().add(3f, 0f, 1f), worldHull.points[index]) }
    }

    @Test
    fun theMatrixPlacesTheModelsTheInstanceIsCenteredAndTheShadowsMove() {
        open()
        val shadow = sofa.modelRepresentations[1].instance as GdxModelRepresentation
        sofa.setPosition(2f, 0f, 1f)
        assertVector(Vector3(2f, 0f, 1f), instance.gdxInstance.transform.getTranslation(Vector3()))
        // the shadow is placed under the sofa's footprint
        assertVector(Vector3(2f, 1f, 0.9f), shadow.gdxInstance.transform.getScale(Vector3()))
        // centered for a wall, the model keeps its depth and loses its height
        sofa.centerInstanceToPos(Model3D.Orientation.wall)
        assertVector(Vector3(-1f, -0.45f, -0.45f), sofa.objectBoundingBox.min)
        // the shadow node moves, the sofa's nodes stay
        val before = instance.gdxInstance.nodes.map { it.globalTransform.getTranslation(Vector3()) }
        sofa.translateShadows(0.1f, 0f, 0.2f)
        assertVector(Vector3(0.1f, 0f, 0.2f), shadow.findNode(shadow.gdxInstance.nodes).globalTransform.getTranslation(Vector3()))
        assertEquals(before, instance.gdxInstance.nodes.map { it.globalTransform.getTranslation(Vector3()) })
    }
}
