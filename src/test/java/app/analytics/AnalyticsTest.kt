/*
 * Checks the exact text that Analytics logs under the "Analytics" tag, read through Robolectric's
 * ShadowLog. Timed product events are logged only past three seconds and carry their duration.
 * One-shot events, the user id and user properties are logged at once. Each check reads the log
 * through sent(), which also clears it.
 */
package app.analytics

import app.analytics.AnalyticsApp.EventActions
import app.analytics.AnalyticsApp.GeneralEventAction
import app.analytics.AnalyticsApp.MarkerlessSupport
import com.google.common.base.Optional
import com.talrerel.quadenix.core.model.enums.enums_3d.Mode3d
import com.talrerel.quadenix.core.model.enums.enums_3d.ModelType
import com.talrerel.quadenix.core.model.enums.furniture.ShadeConfig
import com.talrerel.quadenix.core.model.interfaces.parts.FurniturePart
import com.talrerel.quadenix.core.model.objects.runtime.Configuration
import com.talrerel.quadenix.core.model.objects.runtime.PartChooserItem
import com.talrerel.quadenix.core.model.objects.server.BaseTheme
import com.talrerel.quadenix.core.model.objects.server.Photo
import com.talrerel.quadenix.core.model.objects.server.Furniture
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowLog
import quadenix.core.controller.states.ProjectState
import testsupport.AppTest

/** Analytics as the start installs it: events reach the analytics service's log. */
class AnalyticsTest : AppTest() {

    /**
     * Its id, reference, name and family appear as the product_* fields of the expected events.
     */
    private val sofa = Furniture(7, "REF-7", "Sofa", "Sofas", null, ShadeConfig.NO_CONFIG, null, false)

    /**
     * Returns the messages in logging order, then clears the log, so each call sees only what was
     * logged since the previous call.
     */
    private fun sent(): List<String> = ShadowLog.getLogsForTag("Analytics").map { it.msg }.also { ShadowLog.clear() }

    /**
     * Its id, reference and name are the part_* values the expected events show.
     */
    private class Part(private val type: ModelType) : FurniturePart {
        override fun partType() = type
        override fun id() = 12L
        override fun reference() = "SH-12"
        override fun name() = "Linen"
        override fun family(): Optional<String> = Optional.absent()
        override fun photo(): Optional<Photo> = Optional.absent()
    }

    private class Theme(links: List<Part>) : BaseTheme<Part>(3, "Nordic", null, null, links)

    @Test
    fun timedEventsAreSentOnlyPastThreeSecondsWithTheirDuration() {
        ShadowLog.clear()
        Analytics.startProductEvent(EventActions.MODE_AR, sofa)
        Analytics.endProductEvent(EventActions.MODE_AR, sofa)
        /**
         * Start and end come at once, well under three seconds, so nothing is logged.
         */
        assertEquals(emptyList<String>(), sent())

        val state = ProjectState()
        state.project.addConfiguration(Configuration(sofa, null, false, true, false))
        Analytics.startProductEvent(Mode3d.FREEZE, state.project)
        /**
         * The 3.1 s sleep takes the freeze event past the three-second threshold.
         */
        Thread.sleep(3100)
        // FREEZE and FREEZE_WHITE_PAGE are one event: no switch
        Analytics.switchProductEvent(Mode3d.FREEZE, Mode3d.FREEZE_WHITE_PAGE, state)
        assertEquals(emptyList<String>(), sent())
        Analytics.switchProductEvent(Mode3d.FREEZE_WHITE_PAGE, Mode3d.VIEWER, state)
        /**
         * This switch logs two messages, in this order: the timed event with its duration, then
         * the mode's basic event.
         */
        val (timed, basic) = sent()
        assertTrue(timed, timed.startsWith("event_with_value {category=product, variable=mode_freeze, product_id=7"))
        val duration = Regex("value=(\\d+)").find(timed)!!.groupValues[1].toLong()
        /**
         * The range allows for the time the calls take on top of the 3.1 s sleep.
         */
        assertTrue("$duration", duration in 3100..10000)
        assertEquals("event {category=product, action=mode_freeze, product_id=7, product_ref=REF-7, product_name=Sofa, product_family=Sofas} {}", basic)
        // the viewer's event started with the switch
        Analytics.endProductEvent(Mode3d.VIEWER, Optional.of(state.project))
        /**
         * The viewer's event has only just started, so ending it logs nothing.
         */
        assertEquals(emptyList<String>(), sent())
    }

    @Test
    fun oneShotEventsUserIdAndProperties() {
        ShadowLog.clear()
        Analytics.itemChoosed(sofa, PartChooserItem(0, Part(ModelType.accessory)))
        Analytics.itemChoosed(sofa, PartChooserItem(0, Theme(listOf(Part(ModelType.shade), Part(ModelType.shade)))))
        Analytics.sendBasicEvent(GeneralEventAction.SEND_WEB_FORM, "x".repeat(150))
        Analytics.onUserIdChanged(Optional.of("seller-1"))
        Analytics.setMarkerlessARSupport(MarkerlessSupport.UNSUPPORTED)
        val logs = sent()
        assertEquals("event {category=configurator, action=accessory, product_id=7, product_ref=REF-7, product_name=Sofa, product_family=Sofas, part_id=12, part_ref=SH-12, part_name=Linen} {}", logs[0])
        // The theme event takes part_id and part_name from the theme, and lists both linked parts'
        // references in part_ref.
        assertTrue(logs[1], logs[1].contains("action=theme, label=Nordic") && logs[1].contains("part_id=3, part_ref=SH-12, SH-12, part_name=Nordic"))
        // The 150-character label comes back cut to its first 100 characters.
        assertEquals("event {category=application, action=send_web_form, label=${"x".repeat(100)}} {}", logs[2])
        assertEquals("user id seller-1", logs[3])
        assertEquals("user property markerless_compatibility=unsupported", logs[4])
    }
}
