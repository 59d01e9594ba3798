/*
 * Stand-in for the configurator SDK's 3D scene (its engine and renderer can't be had): for each
 * configuration shown whose furniture has a model, an object made through the app's scene objects
 * on the engine's stand-in: the furniture's model, downloaded, and the engine's shadow under it,
 * with the footprint on the floor plan as its 2D shape. The objects stand side by side from left to
 * right, shaded with their configurations' shades; the selection is highlighted, whole or by the
 * zones of the target opened. A frame renders into a renderer that draws nothing but keeps what it
 * was asked to draw; a screenshot shows each object as a box, an export writes their boxes.
 */
package com.vendor.suite.visualization.gdxengine

import android.content.Context
import android.util.Log
import app.core.backend.impl.common.graphics.model.instance.compression.mesh.MeshModelCompressor
import app.core.backend.impl.common.graphics.renderer.MeshRenderer
import app.core.backend.impl.common.util.service.locator.registry.ServiceRegistry
import app.core.database.DatabaseProvider
import app.core.engine.api.assets.handle.AssetHandle
import app.core.engine.api.gfx.rendering.RenderContext
import app.core.engine.api.graphics.model.compression.CompressionModule
import app.core.engine.api.graphics.model.compression.codec.ModelCompressor
import app.core.engine.api.scene.ResourceLoader
import app.core.engine.api.scene.render.RenderObject
import app.core.engine.api.scene.render.RenderSystem
import app.database.query.QueryCursor.ColumnType
import app.files.DocumentUrls
import app.render.model.ExternalModel3D
import app.render.model.InternalModel3D
import app.render.selection.OutlineStage
import app.render.selection.SelectionStage
import com.badlogic.gdx.Application
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.files.FileHandle
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.Pixmap
import com.badlogic.gdx.graphics.g3d.Material
import com.badlogic.gdx.math.Polygon
import com.badlogic.gdx.utils.GdxNativesLoader
import com.talrerel.quadenix.core.model.objects.runtime.Configuration
import com.talrerel.quadenix.core.model.objects.server.Document
import com.talrerel.quadenix.core.model.objects.server.Furniture
import com.talrerel.quadenix.visualization.gdxengine.basics3d.model.SimpleObj
import com.talrerel.quadenix.visualization.gdxengine.interfaces.Model3D
import com.vendor.android.sdk.core.SdkControllerImpl
import core.shared.app.scene.model.render.gdx.instance.GdxModelRepresentation
import core.shared.engine.base.component.model.stage.crop.CropStage
import core.shared.engine.base.component.shape.ShapeRepresentation
import core.shared.engine.base.shading.context.ShadeContext
import core.shared.engine.base.util.Bag
import java.io.File
import java.io.InputStream
import java.lang.reflect.Proxy
import kotlin.math.min

class Scene3D(private val context: Context) {
    val renderer = MeshRenderer()
    val renderSystem = RenderSystem(renderer)
    val selectionStage: SelectionStage = renderSystem.addStage(SelectionStage(renderSystem))
    val outlineStage: OutlineStage = renderSystem.addStage(OutlineStage(renderSystem))
    val cropStage = CropStage()
    val loader = ResourceLoader<Long, RenderObject>(
        ResourceLoader.AssetStore { FileHandle(File(it)) },
        ResourceLoader.AssetStore { name -> object : FileHandle(name) {
            override fun read(): InputStream = context.assets.open(name)
        } }
    )

    /** The object of each configuration shown that has a model, by instance id. */
    val objects = LinkedHashMap<Long, SimpleObj>()

    init {
        if (Gdx.app == null) Gdx.app = application
        ServiceRegistry.register(CompressionModule::class.java, CompressionModule().apply {
            factories[ModelCompressor::class.java] = CompressionModule.Factory { MeshModelCompressor() }
        })
    }

    /** Shows the configurations, the selected ones highlighted, and renders a frame. */
    fun refresh(displayed: List<Configuration>, selection: Collection<Long>) {
        val shown = displayed.associateBy { it.instanceId() }
        objects.keys.filter { it !in shown }.forEach { objects.remove(it)!!.remove() }
        var left = 0f
        shown.forEach { (id, configuration) ->
            // a model that can't be had is reported; the other objects still show
            val obj = objects[id] ?: runCatching { create(configuration) }.onFailure { SdkControllerImpl.current?.logError(it, true) }
                .getOrNull()?.also { objects[id] = it } ?: return@forEach
            val box = obj.objectBoundingBox
            obj.setPosition(left - box.min.x, 0f, 0f)
            obj.shapeRepresentations.first().outline.setPosition(obj.position.x, obj.position.z)
            left += box.max.x - box.min.x + GAP
            obj.restoreDefaultMaterials()
            configuration.shades().values().forEach { shade ->
                val zones = Bag<String>(4).apply { shade.relationship().location().targetsFor3D.forEach(::add) }
                obj.applyShade(ShadeContext(Material(shade.reference())), zones)
            }
            if (id !in selection) {
                obj.setUseZoneSelection(false)
                obj.deselect()
            } else if (!obj.isUseZoneSelection) {
                obj.select()
            }
        }
        render()
    }

    /** Highlights these zones of a configuration's object, or the whole object with none. */
    fun highlight(instanceId: Long, zones: List<String>) {
        val obj = objects[instanceId] ?: return
        obj.setUseZoneSelection(zones.isNotEmpty())
        obj.select(*zones.toTypedArray())
        render()
    }

    /** A frame: the render objects of the selected objects are drawn selected. */
    fun render() {
        renderer.draws.clear()
        objects.values.forEach { obj -> obj.modelRepresentations.forEach { (it as RenderObject).selected = obj.isSelected } }
        renderSystem.render(RenderContext())
    }

    /**
     * The engine's screenshot of the scene: nothing is drawn in 3D, so each object shows as its
     * front, a dark box on a light background, where the scene stands it, scaled to the image.
     */
    fun screenshot(width: Int, height: Int): Pixmap {
        GdxNativesLoader.load()
        val pixmap = Pixmap(width, height, Pixmap.Format.RGBA8888).apply {
            setColor(Color.LIGHT_GRAY)
            fill()
            setColor(Color.DARK_GRAY)
        }
        val right = objects.values.maxOfOrNull { it.position.x + it.objectBoundingBox.max.x } ?: return pixmap
        val scale = min(width / right, height.toFloat() / objects.values.maxOf { it.objectBoundingBox.let { box -> box.max.y - box.min.y } })
        objects.values.forEach {
            val box = it.objectBoundingBox
            val front = (box.max.y - box.min.y) * scale
            pixmap.fillRectangle(((it.position.x + box.min.x) * scale).toInt(), (height - front).toInt(), ((box.max.x - box.min.x) * scale).toInt(), front.toInt())
        }
        return pixmap
    }

    /** The engine's export of the objects shown: each one as its bounding box, in Wavefront OBJ. */
    fun export(file: File) = file.printWriter().use { out ->
        objects.values.forEachIndexed { index, obj ->
            val corners = obj.objectBoundingBox.let { listOf(it.min, it.max) }
            out.println("o object$index")
            for (x in corners) for (y in corners) for (z in corners) out.println("v ${obj.position.x + x.x} ${y.y} ${z.z}")
            listOf("1 2 4 3", "5 7 8 6", "1 5 6 2", "3 4 8 7", "1 3 7 5", "2 6 8 4").forEach { face ->
                out.println("f " + face.split(" ").joinToString(" ") { (index * 8 + it.toInt()).toString() })
            }
        }
    }

    fun dispose() {
        objects.values.forEach(SimpleObj::remove)
        objects.clear()
    }

    private fun create(configuration: Configuration): SimpleObj? {
        val document = configuration.furniture()?.let(::modelOf) ?: return null
        val file = DocumentUrls.file(document, false).orNull() ?: return null
        val model = loader.create(ExternalModel3D.ExternalModelDescriptor(AssetHandle(file.absolutePath)))
        val shadow = loader.create(InternalModel3D.InternalModelDescriptor(AssetHandle(SHADOW)))
        return object : SimpleObj(null) {}.apply {
            setAsRoom(configuration.isRoom)
            listOf(model, shadow).forEach {
                renderSystem.add(it)
                cropStage.attach(it)
                addNewComponent(it)
            }
            centerInstanceToPos(Model3D.Orientation.floor)
            val box = objectBoundingBox
            (shadow.instance as GdxModelRepresentation).placement.matrix.setToScaling(box.max.x - box.min.x, 1f, box.max.z - box.min.z)
            updateMatrix()
            addNewComponent(ShapeRepresentation(Polygon(floatArrayOf(box.min.x, box.min.z, box.max.x, box.min.z, box.max.x, box.max.z, box.min.x, box.max.z))))
            backupMaterials()
        }
    }

    /** The furniture's first model document. */
    private fun modelOf(furniture: Furniture): Document? = DatabaseProvider.database().queryWithArgs(
        "SELECT _id, url, size, directory FROM documents WHERE fileable_type = ? AND fileable_id = ? AND file_type = ? ORDER BY position LIMIT 1",
        arrayOf("furniture", furniture.id().toString(), "model"), ColumnType.LONG, ColumnType.STRING, ColumnType.LONG, ColumnType.STRING
    ).use {
        if (it.moveToNext()) Document(it.getLong(0), it.getString(1)!!, it.asLongOrZero(2), it.getString(3)) else null
    }

    companion object {
        /** The engine's shadow model, among the app's assets. */
        const val SHADOW = "models/shadow.obj"
        private const val GAP = 0.5f

        /** The engine's application: it runs on Android and logs there; nothing else is asked of it. */
        private val application = Proxy.newProxyInstance(Application::class.java.classLoader, arrayOf(Application::class.java)) { _, method, args ->
            when (method.name) {
                "getType" -> Application.ApplicationType.Android
                "log", "error", "debug" -> Log.println(if (method.name == "error") Log.ERROR else Log.INFO, args[0] as String, args[1] as String).let { null }
                else -> null
            }
        } as Application
    }
}
