/*
 * Opens the configurator on its single sofa and checks what the selection stage holds and which
 * draws the scene renderer records for it. It steps through several states: selected whole, the
 * seat's zones after a chooser opens and a refresh, the whole sofa again, deselected, and marked
 * as a room. Each highlight check reads the draws of the last render.
 */
package app.render.selection

import android.view.View
import app.core.backend.impl.common.graphics.renderer.MeshRenderer
import app.core.engine.api.gfx.rendering.pipeline.Renderer.ShaderType
import com.talrerel.quadenix.android.optimumambiance.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import testsupport.AppTest
import testsupport.Configurator
import testsupport.Configurator.button
import testsupport.Configurator.idle

class SelectionStageTest : AppTest() {
    @Test
    fun theSelectionIsDrawnWholeOrByZonesWithItsOutlineAndIsHiddenForARoom() {
        val activity = Configurator.open().get()
        val content = activity.requireViewById<View>(R.id.content_frame)
        val scene = activity.scene3D
        val sofa = scene.objects.values.single()
        val models = sofa.modelRepresentations.toList()
        // Formats a draw as its shader, its zones or "whole", and the number of colour channels it
        // writes.
        fun drawn(draw: MeshRenderer.Draw) = "${draw.shader} ${draw.zones ?: "whole"} ${draw.channels.count { it }}"
        /** The zones drawn into the stencil, then in colour; and the models outlined, in alpha. */
        fun highlight() = scene.renderer.draws.filter { it.instance === sofa.modelInstance }.map(::drawn)
        // Outline draws are whole-instance SIMPLECOLOR_SHADER draws that write exactly one
        // channel; the result is their set of instances.
        fun outlined() = scene.renderer.draws.filter { it.zones == null && it.shader == ShaderType.SIMPLECOLOR_SHADER && it.channels.count { on -> on } == 1 }.map { it.instance }.toSet()
        // opened on the sofa: selected whole
        assertTrue(sofa.isSelected)
        assertEquals(models.toSet(), SelectionStage.entriesOf(scene.selectionStage).toSet())
        // Three passes over all four zones: a stencil pass that writes no channel, the selection
        // shader on all four channels, then a whole outline on one channel.
        assertEquals(listOf("SIMPLECOLOR_SHADER [1, 2, 3, 4] 0", "SELECTION_SHADER [1, 2, 3, 4] 4", "SIMPLECOLOR_SHADER whole 1"), highlight())
        assertEquals(models.map { it.instance }.toSet(), outlined())
        // the seat's chooser opened: its zones alone, even after a refresh
        button(content, "Seat").performClick()
        idle()
        // The refresh checks that the zone selection survives a rebuild of the screen.
        activity.refresh()
        idle()
        assertTrue(sofa.isUseZoneSelection)
        // The seat chooser narrows every pass that uses zones to zones 1 and 2.
        assertEquals(listOf("SIMPLECOLOR_SHADER [1, 2] 0", "SELECTION_SHADER [1, 2] 4", "SIMPLECOLOR_SHADER whole 1"), highlight())
        // the themes' chooser: the whole sofa again
        button(content, "Themes").performClick()
        idle()
        assertFalse(sofa.isUseZoneSelection)
        assertEquals(listOf("SIMPLECOLOR_SHADER [1, 2, 3, 4] 0", "SELECTION_SHADER [1, 2, 3, 4] 4", "SIMPLECOLOR_SHADER whole 1"), highlight())
        // deselected: nothing
        sofa.deselect()
        // Rendering again makes the renderer's draw list reflect the deselection.
        scene.render()
        assertTrue(SelectionStage.entriesOf(scene.selectionStage).isEmpty())
        assertTrue(scene.renderer.draws.isEmpty())
        // a room's selection is hidden
        fun entriesShown() = models.map { (it.attachments[SelectionStage::class.java] as SelectionStage.SelectionEntry).visible }
        sofa.setAsRoom(true)
        // Marking the sofa as a room hides both entries, and unmarking it shows them again.
        assertEquals(listOf(false, false), entriesShown())
        sofa.setAsRoom(false)
        assertEquals(listOf(true, true), entriesShown())
    }
}
