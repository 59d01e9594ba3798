/*
 * Opens the configurator scene through the test helper and follows its single object, whose two
 * model representations are an external model and an internal shadow. It checks that each render
 * type registers its name once and that the scene loader shares one loaded model among handles. It
 * also checks that two placed instances can merge into a CompressedModel3D, and that disposing
 * objects empties the render system and unloads their models. The steps depend on their order: the
 * merge reads the instances before the sofa is cleared.
 */
package app.render.model

import app.core.engine.api.assets.AssetLoadException
import app.core.engine.api.assets.handle.AssetHandle
import app.core.engine.api.graphics.model.Model
import app.core.engine.api.graphics.model.instance.ModelInstance
import app.core.engine.api.scene.render.RenderObject
import com.badlogic.gdx.math.Vector3
import com.vendor.suite.visualization.gdxengine.Scene3D
import core.shared.app.scene.model.render.gdx.instance.GdxModelRepresentation
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import testsupport.AppTest
import testsupport.Configurator

class RenderModelsTest : AppTest() {
    /**
     * Compares each component within 1e-4 and puts both vectors in the failure message.
     */
    private fun assertVector(expected: Vector3, actual: Vector3) = assertTrue("$expected != $actual", expected.epsilonEquals(actual, 1e-4f))

    @Test
    fun modelsAreLoadedThroughTheLoaderCompressedFromInstancesAndUnloadedWhenDisposed() {
        val scene = Configurator.open().get().scene3D
        val sofa = scene.objects.values.single()
        // Destructuring takes the first two representations in order; the next line checks their
        // types.
        val (model, shadow) = sofa.modelRepresentations.toList()
        assertTrue(model is ExternalModel3D && shadow is InternalModel3D)
        // each type is registered once by its name
        assertEquals(3, setOf(ExternalModel3D.typeId, InternalModel3D.typeId, CompressedModel3D.typeId).size)
        // Registering an already known name returns the id it already has instead of a new one.
        assertEquals(InternalModel3D.typeId, RenderObject.registerType("InternalModel3D", null))
        // a model is loaded once for all its objects
        val shadowModel = (shadow.instance as GdxModelRepresentation).source
        val another = scene.loader.create(InternalModel3D.InternalModelDescriptor(AssetHandle(Scene3D.SHADOW)))
        assertSame(shadowModel, (another.instance as GdxModelRepresentation).source)
        another.dispose()
        // Disposing the second handle leaves the shared model loaded, because the shadow still
        // uses it.
        assertSame(shadowModel, scene.loader.internalAssets.get(Scene3D.SHADOW, Model::class.java))
        // the instances compressed into one model, as they are placed: the sofa and its wider shadow
        val pages = CompressedModel3D.CompressedModelDescriptor().apply { pages.addEach(model.instance as ModelInstance, shadow.instance as ModelInstance) }
        val compressed = scene.loader.create(pages) as CompressedModel3D
        val merged = compressed.instance as GdxModelRepresentation
        // The merged bounds span both instances: x runs from -0.2 to 2.2, y from 0 to 0.9 and z
        // from -0.54 to 0.54.
        assertVector(Vector3(-0.2f, 0f, -0.54f), merged.part.localBounds().box.min)
        assertVector(Vector3(2.2f, 0.9f, 0.54f), merged.part.localBounds().box.max)
        // The merged model keeps the sofa's zone ids 1 to 4.
        assertEquals(listOf("1", "2", "3", "4"), merged.zoneIds().toList())
        compressed.dispose()
        // Disposing the compressed model disposes the merged model it built.
        assertTrue(merged.source.disposed)
        // disposed, the objects leave the render system and their models are unloaded
        val sofaModel = (model.instance as GdxModelRepresentation).source
        sofa.clearAll()
        assertTrue(scene.renderSystem.objects.isEmpty)
        assertTrue(sofaModel.disposed && shadowModel.disposed)
        // Once every user is gone, the shadow model is no longer among the loader's internal
        // assets.
        assertNull(scene.loader.internalAssets.get(Scene3D.SHADOW, Model::class.java))
        // unloading twice is logged, not thrown
        (model as ExternalModel3D).dispose()
        // a model that can't be read is refused
        assertThrows(AssetLoadException::class.java) {
            // A path that leads to no readable model makes create throw AssetLoadException.
            scene.loader.create(ExternalModel3D.ExternalModelDescriptor(AssetHandle("/none.obj")))
        }
    }
}
