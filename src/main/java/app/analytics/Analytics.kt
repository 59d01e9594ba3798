package app.analytics

import app.analytics.AnalyticsApp.EventActions
import app.analytics.AnalyticsApp.EventCategory
import app.analytics.AnalyticsApp.EventParameter
import app.analytics.AnalyticsApp.EventVariable
import app.analytics.AnalyticsApp.FirebaseEventData
import app.analytics.AnalyticsApp.GeneralEventAction
import app.analytics.AnalyticsApp.MarkerlessSupport
import quadenix.core.controller.states.ProjectState
import com.google.common.base.Optional
import com.talrerel.quadenix.core.controller.application.Tracking
import com.talrerel.quadenix.core.model.enums.enums_3d.Mode3d
import com.talrerel.quadenix.core.model.enums.enums_3d.ModelType
import com.talrerel.quadenix.core.model.interfaces.parts.FurniturePart
import com.talrerel.quadenix.core.model.objects.runtime.Configuration
import com.talrerel.quadenix.core.model.objects.runtime.PartChooserItem
import com.talrerel.quadenix.core.model.objects.runtime.Project
import com.talrerel.quadenix.core.model.objects.server.BaseTheme
import com.talrerel.quadenix.core.model.objects.server.Furniture
import util.HashUtils

/**
 * Facade providing methods to send analytics to given app implementation.
 */
@Suppress("TooManyFunctions") // Facade aggregating all analytics methods
object Analytics {

    /**
     * Maps the getIdOf key to a start time in epoch milliseconds. Entries are added only by
     * startProductEvent and removed only by endProductEvent.
     */
    private val TIME_MAP = HashMap<Any, Long>()

    private val appWrapper = AppAnalyticsWrapper()

    /**
     * Records the start of a product event.
     * The event is only sent when it ends, if more than 3 seconds have passed since its start.
     *
     * @param action The type of event.
     * @param furniture The furniture associated with the event.
     */
    @JvmStatic
    fun startProductEvent(action: EventActions, furniture: Furniture?) {
        furniture ?: return
        // A second start for the same action and furniture overwrites the earlier time, so the
        // measured duration restarts. The Mode3d overload avoids this by checking for an existing
        // key first.
        TIME_MAP[getIdOf(action, furniture)] = System.currentTimeMillis()
    }

    /**
     * Sends a basic product event.
     *
     * @param eventAction The type of event.
     * @param furniture The furniture associated with the event.
     */
    @JvmStatic
    fun sendBasicProductEvent(eventAction: EventActions, furniture: Furniture?) {
        furniture ?: return
        appWrapper.sendEvent(
            FirebaseEventData
                .create {
                    setCategory(EventCategory.PRODUCT.analyticsKey)
                    setAction(eventAction.analyticsKey)
                    addProductCustomInfo(furniture)
                }
        )
    }

    /**
     * Ends a product event.
     * Event end is:
     *   - emitted only if past start by more than 3 seconds
     *   - cancelled if stopping the event is called 3 seconds or less from start
     * Any end called without a previous start for this event type will be cancelled.
     *
     * @param eventAction The type of event.
     * @param furniture The furniture associated with the event.
     */
    @JvmStatic
    fun endProductEvent(eventAction: EventActions, furniture: Furniture?) {
        furniture ?: return
        // The start entry is removed before the duration check, so an end at 3 seconds or less
        // still discards the start. A second end without a new start then sends nothing.
        val startMillis = TIME_MAP.remove(getIdOf(eventAction, furniture))
        startMillis?.let {
            // This difference is in milliseconds, and it is sent as "value" unchanged. For
            // example, a start at 10000 and an end at 13500 give 3500, which is sent. Exactly 3000
            // is not sent.
            val durationMillis = System.currentTimeMillis() - it
            if (durationMillis > 3000) {
                appWrapper.sendEvent(
                    FirebaseEventData.createWithValue {
                        setCategory(EventCategory.PRODUCT.analyticsKey)
                        val variable: String? = eventAction.analyticsKey
                        if (variable == null) {
                            stringParams.remove("variable")
                        } else {
                            stringParams["variable"] = variable
                        }
                        longParams["value"] = durationMillis
                        addProductCustomInfo(furniture)
                    }
                )
                // An end that passes the threshold sends two events: the timed one above and a
                // basic product event with the same action.
                sendBasicProductEvent(eventAction, furniture)
            }
        }
    }

    /**
     * Records the start of a screen showing a furniture: a product event of the screen's action
     * (DATASHEET for the datasheet), sent by [stopScreen] if the screen stayed more than 3 seconds.
     *
     * @param screen The screen shown.
     * @param furniture The furniture it shows.
     */
    @JvmStatic
    fun startScreen(screen: Tracking.Screen, furniture: Furniture) {
        startProductEvent(eventActionOf(screen), furniture)
    }

    /**
     * Records the end of a screen showing a furniture, as [endProductEvent] does.
     *
     * @param screen The screen shown.
     * @param furniture The furniture it shows.
     */
    @JvmStatic
    fun stopScreen(screen: Tracking.Screen, furniture: Furniture) {
        endProductEvent(eventActionOf(screen), furniture)
    }

    private fun eventActionOf(screen: Tracking.Screen): EventActions = when (screen) {
        Tracking.Screen.DATASHEET -> EventActions.DATASHEET
    }

    /**
     * Notifies that the user has changed.
     * @param newUserId the new user id.
     */
    @JvmStatic
    fun onUserIdChanged(newUserId: Optional<String>) {
        appWrapper.onUserIdChanged(newUserId)
    }

    /**
     * Starts a product event for each furniture of the project, using a Mode 3D to identify the event.
     * The event is only sent when it ends, if more than 3 seconds have passed since its start.
     * Calling this for an event type which has already started will have no effect.
     *
     * @param mode3d The type of event.
     * @param project The project models associated with the event.
     */
    @JvmStatic
    fun startProductEvent(
        mode3d: Mode3d,
        project: Project?,
    ) {
        project ?: return
        val action = eventActionFrom3dMode(mode3d)
        action.takeIf(Optional<EventActions>::isPresent)?.let {
            for (conf in project.allConfigurations()) {
                // Furniture that already has a running event for this action is skipped, so its
                // original start time is kept.
                if (conf.hasFurniture()
                    && !TIME_MAP.containsKey(getIdOf(action.get(), conf.furniture()))
                ) {
                    startProductEvent(action.get(), conf.furniture())
                }
            }
        }
    }

    /**
     * Ends a product event for each furniture of the project, using a Mode 3D to identify the event.
     * Event end is:
     *   - emitted only if past start by more than 3 seconds
     *   - cancelled if stopping the event is called 3 seconds or less from start
     * Calling this for an event type which has not started will have no effect.
     *
     * @param mode3d The type of event.
     * @param project state of the project; if it is present, the events of all its models end.
     */
    @JvmStatic
    fun endProductEvent(
        mode3d: Mode3d,
        project: Optional<Project>,
    ) {
        // Every configuration of the project is treated as removed and none as remaining, so all
        // of its furniture events end. An absent project ends nothing.
        endProductEvent(
            mode3d,
            if (project.isPresent) project.get().allConfigurations() else emptyList<Configuration>(),
            Optional.absent()
        )
    }

    /**
     * Ends a product event, using a furniture list and a Mode 3D to identify the event.
     * Event end is:
     *   - emitted only if past start by more than 3 seconds
     *   - cancelled if stopping the event is called 3 seconds or less from start
     * Calling this for an event type which has not started will have no effect.
     *
     * @param mode3d The type of event.
     * @param removedConfigurations The configurations which were removed.
     * @param projectAfterChange The project after the change.
     */
    @JvmStatic
    fun endProductEvent(
        mode3d: Mode3d,
        removedConfigurations: Collection<Configuration>,
        projectAfterChange: Optional<Project>,
    ) {
        val remainings = if (projectAfterChange.isPresent) {
            projectAfterChange.get().allConfigurations()
        } else {
            emptyList<Configuration>()
        }
        endRemovedProductEvents(mode3d, removedConfigurations, remainings)
    }

    /**
     * Ends a product event, using a Mode 3D and configuration lists to identify the event.
     * Event end is:
     *   - emitted only if past start by more than 3 seconds
     *   - cancelled if stopping the event is called 3 seconds or less from start
     * Calling this for an event type which has not started will have no effect.
     *
     * The event of a removed furniture only ends if that furniture is not also among the remaining ones.
     *
     * @param mode3d The type of event.
     * @param removed The configurations which were removed.
     * @param remainings The configurations which remain.
     */
    private fun endRemovedProductEvents(
        mode3d: Mode3d,
        removed: Collection<Configuration>,
        remainings: Collection<Configuration>,
    ) {
        if (removed.isEmpty()) {
            // no furniture available
            return
        }

        val eventAction: Optional<EventActions> = eventActionFrom3dMode(mode3d)

        if (eventAction.isPresent) {
            // With nothing remaining, furniture shared by several removed configurations gets one
            // end call per configuration. Only the first call finds a start, because the end
            // removes it.
            if (remainings.isEmpty()) {
                // this removed furnitures are the last to be removed:
                // send analytics for all of them.
                removed.forEach { endProductEvent(eventAction.get(), it.furniture()) }
            } else {
                // only end the events of removed furnitures which do not remain.
                removed
                    .map(Configuration::furniture)
                    .toHashSet()
                    .apply { remainings.forEach { remove(it.furniture()) } }
                    .forEach { endProductEvent(eventAction.get(), it) }
            }
        }
    }

    /**
     * End an event then start a new one.
     * @param state the state of the project.
     */
    @JvmStatic
    fun switchProductEvent(
        oldMode: Mode3d,
        newMode: Mode3d,
        state: ProjectState?,
    ) {
        state ?: return
        val oldEventAction: Optional<EventActions> = eventActionFrom3dMode(oldMode)
        val newEventAction: Optional<EventActions> = eventActionFrom3dMode(newMode)
        // Both modes must map to an action, and the actions must differ. For example, FREEZE to
        // FREEZE_WHITE_PAGE both map to MODE_FREEZE, so their timers continue uninterrupted. If
        // either mode has no action, nothing ends or starts.
        val isEventSwitching: Boolean = (
                oldEventAction.isPresent
                    && newEventAction.isPresent
                    && (oldEventAction.get() != newEventAction.get())
                )
        if (isEventSwitching) {
            endProductEvent(oldMode, Optional.of(state.project))
            startProductEvent(newMode, state.project)
        }
    }

    /**
     * Modes not listed map to absent, and callers then do nothing.
     */
    private fun eventActionFrom3dMode(mode3d: Mode3d): Optional<EventActions> = when (mode3d) {
        Mode3d.AR -> EventActions.MODE_AR
        Mode3d.VIEWER -> EventActions.MODE_360
        Mode3d.FREEZE_WHITE_PAGE, Mode3d.FREEZE -> EventActions.MODE_FREEZE
        Mode3d.FREEZE_PRECOMPUTED -> EventActions.MODE_FREEZE_PRECOMPUTED
        else -> null
    }.let(Optional<EventActions>::fromNullable)

    // Key of an event in the time map
    private fun getIdOf(action: EventActions, furniture: Furniture): Int =
        HashUtils.hash(action.hashCode(), furniture.hashCode())

    /**
     * Send an event when a part item is selected.
     * @param furniture the furniture to which the part item is added.
     * @param item the clicked item.
     */
    @JvmStatic
    fun itemChoosed(
        furniture: Furniture,
        item: PartChooserItem?,
    ) {
        item ?: return
        when (item.type()) {
            PartChooserItem.PartChooserItemType.PART_ITEM ->
                when (item.part().partType()) {
                    // Only shade and accessory parts are reported. partChoosed throws for any
                    // other part type, and this filter keeps such parts from reaching it.
                    ModelType.shade, ModelType.accessory -> partChoosed(furniture, item.part())
                    else -> Unit
                }
            PartChooserItem.PartChooserItemType.THEME_ITEM -> themeChoosed(furniture, item.theme())
            else -> Unit
        }
    }

    private fun partChoosed(
        furniture: Furniture,
        part: FurniturePart,
    ) {
        appWrapper.sendEvent(
            FirebaseEventData
                .create {
                    setCategory(EventCategory.CONFIGURATOR.analyticsKey)
                    setAction(
                        when (val type = part.partType()) {
                            ModelType.shade -> EventActions.SHADE.analyticsKey
                            ModelType.accessory -> EventActions.ACCESSORY.analyticsKey
                            else -> throw IllegalArgumentException("Unsupported type $type")
                        }
                    )
                    addItemCustomInfo(
                        furniture,
                        part.id(),
                        part.reference(),
                        part.name(),
                        part.family().orNull()
                    )
                }
        )
    }

    private fun themeChoosed(
        furniture: Furniture,
        theme: BaseTheme<*>,
    ) {
        appWrapper.sendEvent(
            FirebaseEventData
                .create {
                    setCategory(EventCategory.CONFIGURATOR.analyticsKey)
                    setAction(EventActions.THEME.analyticsKey)
                    setLabel(theme.name())
                    addItemCustomInfo(
                        furniture,
                        theme.id(),
                        theme.reference()
                            ?.takeIf(String::isNotEmpty)
                            ?: theme.links().joinToString(", ") { link -> link.reference() },
                        theme.name(),
                        theme.family().orNull()
                    )
                }
        )
    }

    private fun FirebaseEventData.addItemCustomInfo(
        furniture: Furniture,
        itemId: Long,
        itemRef: String,
        itemName: String,
        itemFamily: String?,
    ) {
        addProductCustomInfo(furniture)
        stringParams[EventParameter.PART_ID.analyticsKey] = itemId.toString()
        stringParams[EventParameter.PART_REF.analyticsKey] = itemRef
        stringParams[EventParameter.PART_NAME.analyticsKey] = itemName
        // An absent family leaves the parameter out rather than setting an empty value.
        itemFamily?.let {
            stringParams[EventParameter.PART_FAMILY.analyticsKey] = it
        }
    }

    private fun FirebaseEventData.addProductCustomInfo(furniture: Furniture) {
        stringParams[EventParameter.PRODUCT_ID.analyticsKey] = furniture.id().toString()
        stringParams[EventParameter.PRODUCT_REF.analyticsKey] = furniture.reference()
        stringParams[EventParameter.PRODUCT_NAME.analyticsKey] = furniture.name()
        furniture.family().orNull()?.let {
            stringParams[EventParameter.PRODUCT_FAMILY.analyticsKey] = it
        }
    }

    /**
     * Sends a basic application event, with an optional label.
     */
    @JvmStatic
    fun sendBasicEvent(
        eventAction: GeneralEventAction,
        eventLabel: String? = null
    ) {
        appWrapper.sendEvent(
            FirebaseEventData.create {
                setCategory(EventCategory.APPLICATION.analyticsKey)
                setAction(eventAction.analyticsKey)
                // A null or empty label is not set.
                eventLabel?.takeIf(String::isNotEmpty)?.let(::setLabel)
            }
        )
    }

    /**
     * Initializes the analytics with the app implementation.
     */
    @JvmStatic
    fun initialize(appImplementation: AnalyticsApp) {
        // Until this is called, every event, user id and user property is dropped, not queued.
        // TIME_MAP still records starts meanwhile.
        appWrapper.delegate = appImplementation
    }

    /**
     * Sets the markerless AR support as a user property.
     */
    @JvmStatic
    fun setMarkerlessARSupport(support: MarkerlessSupport) {
        appWrapper.setUserProperty(EventVariable.MARKERLESS_COMPATIBILITY.analyticsKey, support.analyticsKey)
    }

    /**
     * Static facade to provide delayed specification of an implementation.
     */
    private class AppAnalyticsWrapper : AnalyticsApp {
        /**
         * Remains null until initialize, and every call below is then a no-op.
         */
        var delegate: AnalyticsApp? = null

        override fun sendEvent(eventData: FirebaseEventData) {
            delegate?.let {
                it.sendEvent(
                    eventData.apply {
                        // Every string parameter is cut to at most 100 characters before it
                        // reaches the delegate. longParams are left as they are. The new map
                        // replaces stringParams on the passed event object itself.
                        stringParams = stringParams
                            .mapValues { entry ->
                                // Truncate values to 100 characters
                                entry.value.take(100)
                            }
                            .toMutableMap()
                    }
                )
            }
        }

        override fun onUserIdChanged(userId: Optional<String>) {
            delegate?.onUserIdChanged(userId)
        }

        override fun setUserProperty(
            name: String,
            value: String
        ) {
            delegate?.setUserProperty(name, value)
        }
    }
}
