/*
 * Holds the mutable state of the current project and its load operations, and derives from it
 * which configurator buttons to show. Most display helpers start from selectedOrSingle, which
 * resolves the selection ids against the project, and combine the result with feature flags read
 * from AppContext and ModelConfiguration. A load runs in steps: startLoadFrom builds a separate
 * state that carries the LoadMode and the configurations to add or remove, and endOperationFor
 * applies that state to the live target. convertToRemovingState turns configurations recorded for
 * unloading into a REMOVE_CONFIGURATIONS state, and copy and copyIn duplicate a whole state.
 */
package quadenix.core.controller.states

import com.google.common.base.Optional
import com.talrerel.quadenix.core.model.configuration.ModelConfiguration
import com.talrerel.quadenix.core.model.enums.enums_3d.Mode3d
import com.talrerel.quadenix.core.model.enums.furniture.ShadeConfig
import com.talrerel.quadenix.core.model.enums.project.EnvironmentType
import com.talrerel.quadenix.core.model.objects.runtime.Configuration
import com.talrerel.quadenix.core.model.objects.runtime.LocalTag
import com.talrerel.quadenix.core.model.objects.runtime.Project
import com.talrerel.quadenix.core.model.objects.server.Catalog
import app.wrap.AppContext
import app.controller.configurator.AppComponent
import app.analytics.AppHolder
import quadenix.core.data.registry.DressingRegistryHolder
import com.talrerel.quadenix.core.tools.Pair
import java.io.Serializable

/**
 * Wrapper to the current project.
 */
public class ProjectState : Serializable {
    public var selectedAccessoryInfo: Pair<Long, Long>? = null

    // Instance ids of the selected configurations
    public val selectedConfigurations: MutableList<Long> = ArrayList()

    /**
     * The one Project instance this state ever holds; it is a val, so code that keeps a reference
     * from the project getter still sees later assignments.
     */
    private val projectInternal: Project = Project()

    // Setting a project copies it into the internal one
    public var project: Project
        get() = projectInternal
        set(newProject) {
            // The setter passes the internal instance as the copyIn target of the new project
            // instead of replacing the reference.
            newProject.copyIn(projectInternal)
        }

    /**
     * Set to false by startLoadFrom and convertToRemovingState and set back to true by clear.
     */
    public var animateLoading: Boolean = true
    /**
     * Drives endOperationFor and startLoadFrom, and is reset to IDLE by clear.
     */
    public var loadMode: LoadMode = LoadMode.IDLE

    /**
     * Handed to the target in endOperationFor and then reset to absent on this state, so it is
     * applied by one operation only.
     */
    public var preferred3dMode: Optional<Mode3d> = Optional.absent()

    /**
     * [Configuration]s stored here if they must be removed.
     */
    public val configurationsToRemove: MutableList<Configuration> = ArrayList()

    /**
     * [Configuration] ids that are being kept but will be removed in a future loading operation.
     */
    private val removedConfigurations: MutableList<Long> = ArrayList()

    /**
     * Whether the selected configuration uses in-app configuration
     */
    public fun useInAppConfig(): Boolean {
        // Gives false when there is no single selected or sole configuration, for example when two
        // configurations are selected.
        return selectedOrSingle().orNull()?.useInAppConfig() ?: false
    }

    /**
     * The six flags after debugInfo are read in declaration order. For example,
     * REPLACE_CONFIGURATIONS_NO_TRANSFORMATIONS is additive, negative and a replacement all at
     * once, so startLoadFrom fills both the add and the remove lists.
     */
    public enum class LoadMode(
        public val debugInfo: String,
        public val changesFurnitures: Boolean,
        public val isClean: Boolean,
        public val isAdditive: Boolean,
        public val isNegative: Boolean,
        public val isReplacement: Boolean,
        public val automaticPositioning: Boolean
    ) {
        /**
         * All flags are false, so endOperationFor treats it like UPDATE_CAPTURE and only merges
         * environment captures.
         */
        IDLE("Idle", false, false, false, false, false, false),
        ADD_CONFIGURATIONS("Add configuration", true, false, true, false, false, true),
        /**
         * Every clean mode is also additive; startLoadFrom rejects clean modes, and
         * endOperationFor copies the whole state for them.
         */
        CLEAN_LOAD_CONFIG(
            "Clean load configuration",
            true,
            true,
            true,
            false,
            false,
            true
        ),

        CLEAN_LOAD_PROJECT_NO_TRANSFORMATIONS(
            "Clean load project (no transformations)",
            true,
            true,
            true,
            false,
            false,
            true
        ),

        /**
         * Differs from the no-transformations variant only in having automaticPositioning off.
         */
        CLEAN_LOAD_PROJECT_WITH_TRANSFORMATIONS(
            "Clean load project (with transformations)",
            true,
            true,
            true,
            false,
            false,
            false
        ),
        /**
         * The only mode that is negative without being additive; endOperationFor switches a clean
         * operation to it when only unloads are wanted.
         */
        REMOVE_CONFIGURATIONS(
            "Remove configuration",
            true,
            false,
            false,
            true,
            false,
            false
        ),
        REPLACE_CONFIGURATIONS_NO_TRANSFORMATIONS(
            "Replace configurations (no transformations)",
            true,
            false,
            true,
            true,
            true,
            true
        ),
        REPLACE_CONFIGURATIONS_WITH_TRANSFORMATIONS(
            "Replace configurations (with transformations)",
            true,
            false,
            true,
            true,
            true,
            false
        ),

        /**
         * Does not change furnitures, so endOperationFor takes its environment branch and merges
         * captures into the target.
         */
        UPDATE_CAPTURE(
            "Update capture",
            false,
            false,
            false,
            false,
            false,
            false
        ),
        ;

        public fun changesFurnitures(): Boolean = changesFurnitures

        public fun automaticPositioning(): Boolean = automaticPositioning
    }

    public enum class SelectionActivationState { DISABLED, ENABLED, HIDDEN }

    public enum class CatalogButtonState { ADD, DISABLED, REMOVE, REMOVE_OR_REPLACE, REPLACE }

    /**
     * True only when the feature is on and either the environment type is not NONE or the server
     * configuration allows it without a room.
     */
    public fun isMultimeubleCurrentlyAvailable(): Boolean {
        if (AppContext.features().isMultimeubleEnabled()) {
            return project.environment()
                .type() != EnvironmentType.NONE || AppContext.features().serverConfiguration().enableMultimeubleWithoutRoom
        } else {
            return false
        }
    }

    // ==========================================
    // HELPERS FOR SQUARE BUTTONS DISPLAY / HIDING
    // ==========================================
    public fun bookmarkButtonState(): BookmarkButtonState {

        // Hidden when the feature is off or no single configuration resolves; otherwise the button
        // is enabled only if the registry contains the furniture id.
        return if (!AppContext.features().isBookmarkEnabled()) {
            BookmarkButtonState.Hidden
        } else {
            val configuration = selectedOrSingle()
            if (configuration.isPresent) {
                if (DressingRegistryHolder.instance().contains(
                        configuration.get().furniture().id()
                    )
                ) BookmarkButtonState.Enabled else BookmarkButtonState.Disabled
            } else BookmarkButtonState.Hidden
        }
    }

    /**
     * Shown only when multi-selection is configured, the price toggle is enabled and there are at
     * least two basic configurations; it is then ENABLED or DISABLED from the app's current
     * multi-selection flag.
     */
    public fun displaySelectionActivationButton(): SelectionActivationState {
        if (ModelConfiguration.enableMultiSelection && isPriceToggleEnabled() && project.basicConfigurations()
                .size > 1
        ) {
            return if ((AppHolder.state() as AppComponent).selectionState.multiSelectionActive) {
                SelectionActivationState.ENABLED
            } else {
                SelectionActivationState.DISABLED
            }
        } else {
            return SelectionActivationState.HIDDEN
        }
    }

    public fun displayNextAndPreviousButtons(): Boolean {
        if (!ModelConfiguration.enableConfiguratorNavigation) {
            return false
        }

        // Shown only when the project holds exactly one configuration in total.
        return project.allConfigurations().size == 1
    }

    public fun displayThemeButton(): Boolean {
        if (!ModelConfiguration.enableThemeButton) {
            return false
        }

        // With a single configuration, its furniture decides alone; otherwise every selected
        // configuration must allow themes and share one dressing id.
        val optionalSelectedConf = selectedOrSingle()
        var shadeConfig = ShadeConfig.NO_CONFIG
        if (optionalSelectedConf.isPresent) {
            val furniture = optionalSelectedConf.get().furniture()
            if (furniture != null && furniture.displayThemes) {
                shadeConfig = furniture.shadeConfig()
            } else {
                shadeConfig = ShadeConfig.NO_CONFIG
            }
        } else {
            // Worked case: with three selected configurations whose furnitures all allow themes
            // and have equal dressing ids, the shade config comes from the first. If the second
            // has a different id, the result falls back to NO_CONFIG and the method returns its
            // flag.
            val selectedConfs = selected()
            if (!selectedConfs.isEmpty()) {
                var dressingId: Optional<*> = Optional.absent<Any>()
                for (i in selectedConfs.indices) {
                    val conf = selectedConfs[i]
                    val furniture = conf.furniture()
                    if (furniture == null || !furniture.displayThemes) {
                        dressingId = Optional.absent<Any>()
                        shadeConfig = ShadeConfig.NO_CONFIG
                        break
                    }
                    // The first element seeds both the reference dressing id and the shade config
                    // that later elements are compared against.
                    if ((i == 0)) {
                        shadeConfig = conf.furniture().shadeConfig()
                        dressingId = conf.furniture().getDressingId()
                    } else {
                        // check if dressing are the same
                        if (dressingId != conf.furniture().getDressingId()) {
                            dressingId = Optional.absent<Any>()
                            shadeConfig = ShadeConfig.NO_CONFIG
                            break
                        }
                    }

                    // Stops early once the result can no longer become true, because the dressing
                    // id is absent or the shade config cannot show the button.
                    if (!dressingId.isPresent || !shadeConfig.canDisplayMainShadeButton) {
                        break
                    }
                }
            }
        }
        return shadeConfig.canDisplayMainShadeButton
    }

    public fun displayDatasheetButton(): Boolean {
        if (AppContext.features().isDatasheetEnabled()) {
            // Needs the feature, a single configuration and a non-null catalog; the catalog's own
            // datasheet flag then decides.
            val conf = selectedOrSingle().orNull()
            if (conf != null) {
                val catalog = conf.catalog()
                if (catalog != null) {
                    return catalog.datasheet()
                }
            }
            return false
        } else {
            return false
        }
    }

    // get catalog from first conf by default
    public fun mainCatalog(): Catalog {
        val configurations: Collection<Configuration> = project.allConfigurations()
        // An empty project falls back to the default catalog, and the non-null assertion throws if
        // none is returned; otherwise the first configuration in iteration order supplies it.
        return if (configurations.isEmpty()) AppContext.catalogs().defaultCatalog(false)!!
        else configurations.iterator().next().requireCatalog()
    }

    public fun displayPOIIButton(): Boolean {
        if (!AppContext.features().isPoiEnabled()) {
            return false
        }

        var displayPOIButton = false

        val optionalSelectedConf = selectedOrSingle()
        val numOfConfs = project.allConfigurations().size

        // Room displayed with no furnitures
        if (numOfConfs == 1 && optionalSelectedConf.isPresent && optionalSelectedConf.get().isRoom) {
            displayPOIButton = false
        } else if (numOfConfs > 0 && selectedIds().size <= 1) {
            displayPOIButton = true
        }

        return displayPOIButton
    }

    // ==========================================
    // HELPERS
    // ==========================================
    public fun isPriceToggleEnabled(): Boolean {
        // The cast assumes the app state is an AppComponent.
        val mode3D: Mode3d = (AppHolder.state() as AppComponent).configuratorState.mode3d

        if (!AppContext.features().isMultimeubleEnabled()) {
            return false
        }

        // When the server forbids multimeuble without a room and no capture is displayed, the
        // project needs a room configuration or at least two basic configurations.
        if (!AppContext.features().serverConfiguration()
                .enableMultimeubleWithoutRoom && !mode3D.displayCapture()
        ) {
            val roomConfiguration = project.roomConfiguration(true)

            if (!roomConfiguration.isPresent && project.basicConfigurations().size <= 1) {
                return false
            }
        }

        return true
    }

    public fun displayPOICButton(ignoreServerConfig: Boolean): Boolean {
        // The flag skips only the feature check; the button still needs a configurable single
        // configuration.
        if (ignoreServerConfig || AppContext.features().isPoicEnabled()) {
            return this.isConfigurable()
        }
        return false
    }

    public fun hasProject(): Boolean {
        // A project counts as present if it is saved for the user or holds any basic
        // configuration.
        return this.hasProjectName() || !project.basicConfigurations().isEmpty()
    }


    public fun hasUniqueFurnitureLink(): Boolean {
        if (project.basicConfigurations().size == 1) {
            // single() cannot throw here because the size was checked to be exactly one.
            val conf = project.basicConfigurations().single()

            return conf.hasFurniture() && conf.furniture().hasUrl()
        }

        return false
    }

    /** Whether a furniture of the project has a link. */
    public fun hasLinkableFurniture(): Boolean = project.basicConfigurations().any { it.hasFurniture() && it.furniture().hasUrl() }

    public fun isConfigurable(): Boolean {
        val conf: Optional<Configuration> = selectedOrSingle()
        val c = conf.orNull()
        return c?.isConfigurable() ?: false
    }

    public fun isARAuthorized(): Boolean {
        // When AR on rooms is disabled, any room configuration in the project blocks AR.
        if (!AppContext.features().serverConfiguration()
                .enableArOnRooms
        ) {    // we should not be able to put room in AR
            val confs = project.roomConfiguration(false)
            if (confs.isPresent) {
                return false
            }
        }

        return true
    }

    public fun selected(): List<Configuration> {
        // Keeps the selection order and drops ids that no longer resolve to a configuration, so
        // stale ids act as if they were not selected.
        return selectedConfigurations.map { configuration(it) }.filter { it.isPresent }
            .map { it.get() }
    }

    public fun hasProjectName(): Boolean {
        return project.isSavedForUser
    }

    public fun selectedOrSingle(): Optional<Configuration> {
        // Resolution order: exactly one selected wins, several selected give absent, and with no
        // resolved selection the project's sole displayable configuration or the visible 3D room's
        // configuration is used.
        val confCandidates = selected()
        // if none selected, take the one configuration if it's the only one in the project :
        if (confCandidates.size == 1) {
            return Optional.of(confCandidates[0])
        } else if (confCandidates.size > 1) {
            return Optional.absent()
        }

        if (project.allConfigurations().size == 1) {
            var conf: Configuration? = project.allConfigurations().iterator().next()

            // Only configurations that can be displayed
            if (!conf!!.canBeDisplayed()) {
                // A sole configuration that cannot be displayed yields absent rather than falling
                // through to the room check.
                conf = null
            }

            return Optional.fromNullable(conf)
        }

        if (project.environment().type() == EnvironmentType.ROOM_3D) {
            if (project.environment().room().isVisible) {
                return Optional.of(project.environment().room().configuration())
            }
        }

        return Optional.absent()
    }

    public fun selectedsOrSingle(): List<Configuration> {
        // Reads the project state held by the app's configurator state and returns its single
        // configuration as a one-element list, or its whole selection otherwise.
        val result: Optional<Configuration> =
            (AppHolder.state() as AppComponent).configuratorState.projectState.selectedOrSingle()

        return if (result.isPresent)
            listOf(result.get())
        else
            (AppHolder.state() as AppComponent).configuratorState.projectState
                .selected()
    }

    public fun selectedIds(): List<Long> {
        // Returns a snapshot, so later changes to the selection do not show in the returned list.
        return selectedConfigurations.toList()
    }

    // ==========================================
    // TRANSACTIONS
    // ==========================================

    public fun clear(keepInfo: Boolean) {
        // Empties the selection and both removal lists; keepInfo is passed on to the project's own
        // clear.
        this.loadMode = LoadMode.IDLE

        this.selectedConfigurations.clear()
        this.configurationsToRemove.clear()
        this.removedConfigurations.clear()

        project.clear(keepInfo)
        animateLoading = true
    }

    public fun toCreationStateFromScratch(creationInfo: ProjectCreationInfo): ProjectState {
        // Works on a copy, so the creation info and prepareForCreation affect only the returned
        // state's project and not this one.
        val copy = this.copy()
        initProjectFromCreationInfo(copy.project, creationInfo)
        copy.project.prepareForCreation(true, false, false)
        return copy
    }

    public fun initProjectFromCreationInfo(project: Project, creationInfo: ProjectCreationInfo) {
        project.setName(creationInfo.name)
        // Null photo, customer name or user login in the creation info are passed on as absent
        // Optionals.
        project.setPhoto(Optional.fromNullable(creationInfo.photo))

        project.replaceUniqueTagOfCategory(
            Optional.fromNullable(creationInfo.customerName),
            LocalTag.ProjectTagCategory.CUSTOMER_NAME
        )
        project.replaceUniqueTagOfCategory(
            Optional.fromNullable(creationInfo.userLogin),
            LocalTag.ProjectTagCategory.USER_LOGIN
        )
    }

    public fun copyIn(target: ProjectState) {
        // The target's lists are cleared before being filled, so it ends with exactly this state's
        // ids rather than appending them; its removedConfigurations is left empty.
        project.copyIn(target.project)

        target.selectedConfigurations.clear()
        target.selectedConfigurations.addAll(selectedConfigurations)
        target.selectedAccessoryInfo = selectedAccessoryInfo
        target.animateLoading = animateLoading
        target.loadMode = loadMode
        target.preferred3dMode = preferred3dMode

        target.configurationsToRemove.clear()
        target.configurationsToRemove.addAll(configurationsToRemove)
        target.removedConfigurations.clear()
    }

    public fun copy(): ProjectState {
        // A fresh state with default fields, filled by copyIn.
        val newProjectState = ProjectState()
        this.copyIn(newProjectState)
        return newProjectState
    }

    public fun mergeSavedProjectInfo(withIds: Project, entireProjectChange: Boolean) {
        // Nothing is merged for an entire project change.
        if (entireProjectChange) return

        project.setId(withIds.id())
        // The saved flag is only ever set here, never cleared.
        if (withIds.isSavedForUser) {
            project.setSavedForUser()
        }
        project.setName(withIds.name())
        project.setPhoto(withIds.photo())

        project.tags().clear()
        project.tags().addAll(withIds.tags())

        // Server ids are matched to local configurations by instance id; configurations of withIds
        // that are missing locally are skipped.
        for (config in withIds.allConfigurations()) {
            val conf = configuration(config.instanceId())
            if (conf.isPresent) {
                conf.get().setId(config.id)
            }
        }
    }

    public fun configuration(configInstanceId: Long): Optional<Configuration> {
        return project.getConfiguration(configInstanceId, true)
    }

    /**
     * Builds a new state that loads the configurations of [another] on top of this one.
     * @param another The state holding the load mode and the configurations to load
     * @return The new state
     */
    public fun startLoadFrom(another: ProjectState): ProjectState {
        // Clean modes are rejected; they are applied through endOperationFor's full copy instead.
        if (another.loadMode.isClean) throw IllegalArgumentException("Do not use startLoadFrom with a clean load state !")

        // The new state starts from this one, cleared with keepInfo true, so it begins with no
        // selection, no removal lists and IDLE before taking another's mode.
        val newState = this.copy()
        newState.clear(true)

        val configurationsToAdd: MutableList<Configuration> = ArrayList()
        val configurationsToRemove: MutableList<Configuration> = ArrayList()

        if (another.loadMode.isAdditive) {
            configurationsToAdd.addAll(another.project.allConfigurations())
            // Runs on this state's project, not on the new state's.
            project.prepareConfigurationsToAdd(configurationsToAdd)
        }

        if (another.loadMode.isNegative) {
            // Each configuration to remove must exist in this project by instance id, otherwise an
            // IllegalStateException stops the whole load; existing ones are added as copies.
            for (removing in another.configurationsToRemove) {
                val conf = configuration(removing.instanceId())
                if (conf.isPresent) {
                    configurationsToRemove.add(removing.copy())
                } else {
                    throw IllegalStateException("The configuration to remove is not in the current project")
                }
            }
        }

        newState.project.addConfigurations(configurationsToAdd)
        newState.configurationsToRemove.addAll(configurationsToRemove)
        // The environment of another is always copied, even for modes that neither add nor remove,
        // such as UPDATE_CAPTURE.
        another.project.environment().copyIn(newState.project.environment())
        newState.animateLoading = false
        newState.loadMode = another.loadMode

        return newState
    }

    public fun endOperationFor(target: ProjectState, onlyUnloads: Boolean) {
        // This state is the finished operation and target is the live state; the recorded removals
        // are rebuilt on every call.
        this.removedConfigurations.clear()//we reset what is removed

        if (this.loadMode.isClean && onlyUnloads) {
            // Its configurations, loaded meanwhile, are to be unloaded by a later operation
            project.allConfigurations().mapTo(this.removedConfigurations) { it.instanceId() }
            // After the switch, the non-clean branch below runs, and REMOVE_CONFIGURATIONS removes
            // this state's configurationsToRemove from the target.
            this.loadMode = LoadMode.REMOVE_CONFIGURATIONS
        }

        if (this.loadMode.isClean) {
            this.copyIn(target)
        } else {
            if (this.loadMode.changesFurnitures) {
                if (this.loadMode.isAdditive && !onlyUnloads) {
                    // Additions are skipped when only unloads are requested; the room
                    // configuration is added separately and hidden on the target if it is hidden
                    // here.
                    target.project.addConfigurations(project.basicConfigurations())
                    val roomConfiguration = this.project.roomConfiguration(true)
                    if (roomConfiguration.isPresent) {
                        target.project.addConfiguration(roomConfiguration.get())

                        if (this.project.hasHiddenRoomConfiguration()) {
                            target.project.hideRoomConfiguration()
                        }
                    }
                }

                if (this.loadMode.isNegative) {
                    for (removing in this.configurationsToRemove) {
                        // Removal is by instance id on the target.
                        target.project.removeConfiguration(removing.instanceId())
                    }
                }
            } else if (!onlyUnloads) {
                // Reached only for modes that do not change furnitures; the non-null assertion
                // throws if the environment type is null.
                target.project.environment().setType(project.environment().type())

                when (project.environment().type()!!) {
                    EnvironmentType.USER_CAPTURE -> target.project.environment().userCaptures().merge(
                        project.environment().userCaptures().all()
                    )
                    EnvironmentType.WHITEPAGE_CAPTURE -> target.project.environment()
                        .whitePageCaptures().merge(project.environment().whitePageCaptures().capture())
                    EnvironmentType.WHITEPAGE_DRAFT -> this.project.environment().whitePageDraft()
                        .copyIn(target.project.environment().whitePageDraft())
                    else -> {}
                }
            }

            // Clean loads skip these two lines because copyIn already transfers the fields.
            target.preferred3dMode = preferred3dMode
            target.animateLoading = animateLoading
        }
        // The preferred mode goes to the target once
        preferred3dMode = Optional.absent()
    }

    public fun convertToRemovingState(target: ProjectState): Boolean {
        // Gives false and leaves the target unchanged when nothing was recorded for removal.
        if (target.removedConfigurations.isEmpty()) return false

        convertToRemovingState(target, target.removedConfigurations)

        // The clear must come after the conversion, since the list is passed in and the overload
        // rejects an empty one.
        target.removedConfigurations.clear()

        return true
    }


    public fun convertToRemovingState(target: ProjectState, configurationIds: List<Long>) {
        // An empty id list throws, so a REMOVE_CONFIGURATIONS state always has something to
        // remove.
        if (configurationIds.isEmpty()) throw IllegalArgumentException("You must at least specify one configuration id to remove !")

        target.project.clear(true)
        target.animateLoading = false
        for (toRemoveId in configurationIds) {
            // Ids are looked up in this state's project, not the target's. Found configurations
            // are appended to what the target already holds, and a missing id throws after any
            // earlier ones were added.
            val foundConfiguration = configuration(toRemoveId)

            if (foundConfiguration.isPresent) {
                target.configurationsToRemove.add(foundConfiguration.get())
            } else {
                throw IllegalStateException("The configuration to remove is not in the current project")
            }
        }

        target.loadMode = LoadMode.REMOVE_CONFIGURATIONS
    }
}
