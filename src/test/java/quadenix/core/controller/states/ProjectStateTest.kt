/*
 * Checks the configurator's ProjectState through projects built from bare configurations. It
 * covers selection lookup, copying, the load transactions and the rules that show or hide buttons.
 * A load is a second state: `startLoadFrom` prepares it from a request, `endOperationFor` applies
 * it to the current state, and `convertToRemovingState` turns it into a removal. The button rules
 * read the "version" table in the database and global multi-selection flags. The test sets both
 * and clears them again before it ends.
 */
package quadenix.core.controller.states

import com.google.common.base.Optional
import com.talrerel.quadenix.core.model.enums.enums_3d.Mode3d
import com.talrerel.quadenix.core.model.objects.runtime.Configuration
import com.talrerel.quadenix.core.tools.Pair
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import app.analytics.AppHolder
import app.controller.configurator.AppComponent
import app.core.database.DatabaseProvider
import app.database.query.ColumnValues
import com.talrerel.quadenix.core.model.configuration.ModelConfiguration
import testsupport.AppTest

/** The configurator's project state: selection, copies, the load transactions and the buttons' rules. */
class ProjectStateTest : AppTest() {
    /**
     * Only the third argument varies; `room` marks the configuration used in the augmented reality
     * and point-of-interest checks.
     */
    private fun configuration(room: Boolean = false) = Configuration(null, null, room, false, false)

    /**
     * The state's project holds the configurations in the given order, with nothing selected.
     */
    private fun stateWith(vararg configurations: Configuration) = ProjectState().apply {
        configurations.forEach { project.addConfiguration(it) }
    }

    @Test
    fun theSelectionGivesTheSelectedOneOrTheLoneConfiguration() {
        val (a, b) = configuration() to configuration()
        val state = stateWith(a, b)
        // Two configurations and no selection give nothing.
        assertFalse(state.selectedOrSingle().isPresent)
        state.selectedConfigurations.add(b.instanceId())
        assertEquals(b.instanceId(), state.selectedOrSingle().get().instanceId())
        state.selectedConfigurations.add(a.instanceId())
        // Two selected configurations give nothing either.
        assertFalse(state.selectedOrSingle().isPresent)
        // an id not in the project is dropped
        state.selectedConfigurations.add(-1L)
        // Three ids are now selected, but `selected()` resolves only the two in the project, so -1
        // is left out.
        assertEquals(2, state.selected().size)
    }

    @Test
    fun aCopyKeepsTheSelectionAndTheSelectedAccessory() {
        val a = configuration()
        val state = stateWith(a).apply {
            selectedConfigurations.add(a.instanceId())
            selectedAccessoryInfo = Pair(a.instanceId(), 7L)
            preferred3dMode = Optional.of(Mode3d.FREEZE)
        }
        // The copy carries the selected ids, the accessory pair (id, 7), the preferred 3D mode and
        // a project with the same instance ids.
        val copy = state.copy()
        assertEquals(listOf(a.instanceId()), copy.selectedIds())
        assertEquals(7L, copy.selectedAccessoryInfo!!.second)
        assertEquals(Mode3d.FREEZE, copy.preferred3dMode.get())
        assertEquals(a.instanceId(), copy.project.allConfigurations().single().instanceId())
    }

    @Test
    fun anIncrementalLoadAddsAndRemovesAndHandsOnThePreferredMode() {
        val (kept, removed) = configuration() to configuration()
        val current = stateWith(kept, removed)
        val request = stateWith(configuration()).apply {
            loadMode = ProjectState.LoadMode.REPLACE_CONFIGURATIONS_NO_TRANSFORMATIONS
            configurationsToRemove.add(removed)
        }
        // The request adds one new configuration and removes one. The load built from it holds
        // only the addition and does not animate.
        val load = current.startLoadFrom(request)
        assertFalse(load.animateLoading)
        assertEquals(1, load.project.basicConfigurations().size)
        // the added configuration gets a new instance id, apart from the current ones
        assertFalse(load.project.basicConfigurations().single().instanceId() in current.project.basicConfigurations().map { it.instanceId() })

        load.preferred3dMode = Optional.of(Mode3d.VIEWER)
        // Applying the load to `current`: 2 configurations, minus `removed`, plus the added one,
        // gives 2. The preferred mode moves from the load to `current` and is cleared on the load.
        load.endOperationFor(current, false)
        assertEquals(2, current.project.basicConfigurations().size)
        assertFalse(current.configuration(removed.instanceId()).isPresent)
        assertEquals(Mode3d.VIEWER, current.preferred3dMode.get())
        assertFalse(load.preferred3dMode.isPresent)
    }

    @Test
    fun aCleanLoadReplacesTheTargetAndRefusesIncrementalUse() {
        val current = stateWith(configuration())
        val clean = stateWith(configuration(), configuration()).apply {
            loadMode = ProjectState.LoadMode.CLEAN_LOAD_PROJECT_NO_TRANSFORMATIONS
            preferred3dMode = Optional.of(Mode3d.FREEZE)
        }
        // A clean load cannot be started incrementally from another state.
        assertThrows(IllegalArgumentException::class.java) { current.startLoadFrom(clean) }
        // Applied directly, the clean load replaces the one configuration of `current` with its
        // own two and hands over FREEZE.
        clean.endOperationFor(current, false)
        assertEquals(2, current.project.basicConfigurations().size)
        assertEquals(Mode3d.FREEZE, current.preferred3dMode.get())

        val unknown = stateWith().apply {
            loadMode = ProjectState.LoadMode.REMOVE_CONFIGURATIONS
            configurationsToRemove.add(configuration())
        }
        // Removing a configuration that `current` does not hold fails with an
        // IllegalStateException.
        assertThrows(IllegalStateException::class.java) { current.startLoadFrom(unknown) }
        // Converting with an empty list fails with an IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { current.convertToRemovingState(ProjectState(), emptyList()) }
    }

    @Test
    fun aCleanLoadEndingInUnloadsLeavesItsConfigurationsToALaterRemoval() {
        val (a, b) = configuration() to configuration()
        val current = stateWith(configuration())
        val load = stateWith(a, b).apply { loadMode = ProjectState.LoadMode.CLEAN_LOAD_CONFIG }
        // With `true`, `current` keeps its single configuration, so the loaded ones are not
        // applied.
        load.endOperationFor(current, true)
        assertEquals(1, current.project.basicConfigurations().size)
        // An empty scene has nothing to convert, so the call returns false.
        assertFalse(stateWith().convertToRemovingState(ProjectState()))
        // the scene still shows them: the load becomes the state that removes them, once
        val scene = stateWith(a, b)
        // A scene that still shows a and b turns the load into a removal of both, in project
        // order.
        assertTrue(scene.convertToRemovingState(load))
        assertEquals(ProjectState.LoadMode.REMOVE_CONFIGURATIONS, load.loadMode)
        assertEquals(listOf(a.instanceId(), b.instanceId()), load.configurationsToRemove.map { it.instanceId() })
        // The load is already a removal, so a second conversion returns false.
        assertFalse(scene.convertToRemovingState(load))
    }

    @Test
    fun theButtonsFollowTheServerFeaturesAndTheSelection() {
        val (a, b) = configuration() to configuration()
        val state = stateWith(a, b)
        // no server version: its features are all off
        DatabaseProvider.database().delete("version", null)
        assertFalse(state.isMultimeubleCurrentlyAvailable())
        assertFalse(state.displayPOIIButton())
        // a server offering multi-furniture without a room, points of interest and no bookmarks
        DatabaseProvider.database().insert("version", ColumnValues().apply {
            put("_id", 1L)
            listOf("enable_multimeuble", "enable_multimeuble_without_room", "display_poii", "display_poic").forEach { put(it, true) }
        })
        assertTrue(state.isMultimeubleCurrentlyAvailable())
        assertTrue(state.isPriceToggleEnabled())
        assertEquals(BookmarkButtonState.Hidden, state.bookmarkButtonState())
        assertTrue(state.displayPOIIButton())
        state.selectedConfigurations.addAll(listOf(a.instanceId(), b.instanceId()))
        // With two configurations selected, the point-of-interest button is hidden again. Removing
        // b below leaves one selected.
        assertFalse(state.displayPOIIButton())
        state.selectedConfigurations.remove(b.instanceId())

        // A global flag that other tests also read. `finally` restores it and the selection state
        // whatever the asserts do.
        ModelConfiguration.enableMultiSelection = true
        try {
            // Multi-selection is allowed but not active, so the button shows as DISABLED; once
            // active it shows as ENABLED.
            assertEquals(ProjectState.SelectionActivationState.DISABLED, state.displaySelectionActivationButton())
            (AppHolder.state() as AppComponent).selectionState.multiSelectionActive = true
            assertEquals(ProjectState.SelectionActivationState.ENABLED, state.displaySelectionActivationButton())
        } finally {
            ModelConfiguration.enableMultiSelection = false
            (AppHolder.state() as AppComponent).selectionState.multiSelectionActive = false
        }
        assertFalse(state.displayNextAndPreviousButtons())

        // no augmented reality on a room, which alone and selected shows no point of interest
        val roomConfiguration = configuration(room = true)
        val room = stateWith(roomConfiguration).apply { selectedConfigurations.add(roomConfiguration.instanceId()) }
        // A room is refused augmented reality while the two plain configurations are allowed it.
        // The room, alone and selected, shows no point-of-interest button.
        assertFalse(room.isARAuthorized())
        assertTrue(state.isARAuthorized())
        assertFalse(room.displayPOIIButton())
        // Empties the version table again so that the inserted features stay in this test.
        DatabaseProvider.database().delete("version", null)
    }
}
