/*
 * Shows a panel of buttons, each of which starts one report, export or photo scenario from
 * ScreenshotatorScenarios for the user's current collection. onCreateView inflates the layout,
 * binds a ScreenshotatorView holder whose properties look up each control by id, and then attaches
 * click listeners through setBehavior. Every scenario button takes the same path: request the
 * current UserCollection from ScenarioServices (plus the UserEcolixStore for the possibilities
 * buttons), wrap the one built scenario in a list and pass it to startScenario. An
 * EmptyResultException from those requests is caught, so that click starts nothing. The
 * detailed-report switch reads and writes its state directly through Preferences under
 * ScreenshotatorScenarios.DETAILED_REPORTS.
 */
package com.talrerel.quadenix.android.activities.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.SwitchCompat
import app.util.CollectionUtils
import com.talrerel.quadenix.android.optimumambiance.R
import com.talrerel.quadenix.android.util.views.FragmentViewContent
import sdk.preferences.Preferences
import com.talrerel.quadenix.core.configurator.scripts.engine.io.files.ScriptFileSource

/**
 * Fragment typed on its own nested ScreenshotatorView holder, so withViewContent hands the lambda
 * that holder with all button properties available.
 */
class ScreenshotatorFragment : BaseFragment<ScreenshotatorFragment.ScreenshotatorView>() {
    /**
     * BaseFragment's hook for turning the inflated root into the typed holder; it only wraps the
     * root and does no lookups itself.
     */
    override fun createViewInternal(root: View): ScreenshotatorView = ScreenshotatorView(root)

    /**
     * Inflates with attachToRoot set to false, because the fragment manager attaches the returned
     * view to the container itself. Content is bound with the inflated root before any listener is
     * attached inside withViewContent.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? =
        inflater.inflate(R.layout.fragment_visualization_screenshotator, container, false).also { root ->
            bindViewContent(root, savedInstanceState)
            // The listener wiring below runs once per created view, so a recreated view gets fresh
            // listeners on fresh button instances.
            withViewContent { views ->
                setBehavior(views.root) {
                    // A click on the root hides the fragment's whole view. Only taps that no
                    // clickable child handles reach the root, so taps on the buttons are not
                    // affected. The safe call leaves the click with no effect if the fragment has
                    // no view at that moment.
                    view?.visibility = View.GONE
                }
                setBehavior(views.close) {
                    // Pops the parent fragment manager's back stack rather than hiding the view as
                    // the root click does.
                    parentFragmentManager.popBackStack()
                }
                setBehavior(views.fromFile) {
                    // The source is looked up with the application context, and the result is
                    // checked with isPresent before get so that an absent source does nothing.
                    // start then receives the fragment's own context.
                    ScriptFileSource.find(views.root.context.applicationContext).also {
                        if (it.isPresent) {
                            it.get().start(context)
                        }
                    }
                }
                // Evaluated once when the view is created. If ScriptFileSource becomes available
                // later, the button stays disabled until the view is created again.
                views.fromFile.isEnabled = ScriptFileSource.isAvailable()
                // The checked state is restored from Preferences before the listener is set.
                // Because of this order, the initial assignment does not trigger a write back.
                // Each later toggle stores the new value immediately under the same key.
                views.reportDetailed.also { reportDetailed ->
                    reportDetailed.isChecked = Preferences.instance.getBoolean(views.root.context, ScreenshotatorScenarios.DETAILED_REPORTS)
                    reportDetailed.setOnCheckedChangeListener { _, isChecked ->
                        Preferences.instance.setBoolean(views.root.context, ScreenshotatorScenarios.DETAILED_REPORTS, isChecked)
                    }
                }
                // Pattern shared by the scenario buttons below: the collection is requested on
                // every click rather than cached, so each click uses whatever collection is
                // current then. If the request throws EmptyResultException, startScenario is never
                // reached and the click has no visible effect. The list always holds exactly one
                // scenario.
                setBehavior(views.reportAll) {
                    try {
                        val userCollection = ScenarioServices.get(UserCollection::class.java).requestCurrentUserCollection()
                        startScenario(
                            listOf(
                                ScreenshotatorScenarios.reportPossibilities(userCollection),
                            ),
                        )
                    } catch (e: EmptyResultException) {
                    }
                }
                // Builds reportFurniture with the flag false. The dimensions button below calls
                // the same builder with true.
                setBehavior(views.reportFurniture) {
                    try {
                        val userCollection = ScenarioServices.get(UserCollection::class.java).requestCurrentUserCollection()
                        startScenario(
                            listOf(
                                ScreenshotatorScenarios.reportFurniture(userCollection, false),
                            ),
                        )
                    } catch (e: EmptyResultException) {
                    }
                }
                // Same flow, with the ecolix report built from the current collection alone.
                setBehavior(views.reportEcolix) {
                    try {
                        val userCollection = ScenarioServices.get(UserCollection::class.java).requestCurrentUserCollection()
                        startScenario(
                            listOf(
                                ScreenshotatorScenarios.reportEcolix(userCollection),
                            ),
                        )
                    } catch (e: EmptyResultException) {
                    }
                }
                // Reuses reportFurniture with the flag set to true. This flag is the only
                // difference from the furniture report button.
                setBehavior(views.reportDimensions) {
                    try {
                        val userCollection = ScenarioServices.get(UserCollection::class.java).requestCurrentUserCollection()
                        startScenario(
                            listOf(
                                ScreenshotatorScenarios.reportFurniture(userCollection, true),
                            ),
                        )
                    } catch (e: EmptyResultException) {
                    }
                }
                // The export buttons come in pairs. Each pair has an "all" and a "current"
                // builder, and every builder receives the same current collection.
                setBehavior(views.exportModelsAll) {
                    try {
                        val userCollection = ScenarioServices.get(UserCollection::class.java).requestCurrentUserCollection()
                        startScenario(
                            listOf(
                                ScreenshotatorScenarios.exportModelsAll(userCollection),
                            ),
                        )
                    } catch (e: EmptyResultException) {
                    }
                }
                // Counterpart of exportModelsAll that calls the "current" builder.
                setBehavior(views.exportModelsCurrent) {
                    try {
                        val userCollection = ScenarioServices.get(UserCollection::class.java).requestCurrentUserCollection()
                        startScenario(
                            listOf(
                                ScreenshotatorScenarios.exportModelsCurrent(userCollection),
                            ),
                        )
                    } catch (e: EmptyResultException) {
                    }
                }
                // Accessories exports, "all" variant, passing only the collection.
                setBehavior(views.exportModelsAccessoriesAll) {
                    try {
                        val userCollection = ScenarioServices.get(UserCollection::class.java).requestCurrentUserCollection()
                        startScenario(
                            listOf(
                                ScreenshotatorScenarios.exportModelsAccessoriesAll(userCollection),
                            ),
                        )
                    } catch (e: EmptyResultException) {
                    }
                }
                // Accessories exports, "current" variant.
                setBehavior(views.exportModelsAccessoriesCurrent) {
                    try {
                        val userCollection = ScenarioServices.get(UserCollection::class.java).requestCurrentUserCollection()
                        startScenario(
                            listOf(
                                ScreenshotatorScenarios.exportModelsAccessoriesCurrent(userCollection),
                            ),
                        )
                    } catch (e: EmptyResultException) {
                    }
                }
                // First-accessories exports, "all" variant.
                setBehavior(views.exportModelsFirstAccessoriesAll) {
                    try {
                        val userCollection = ScenarioServices.get(UserCollection::class.java).requestCurrentUserCollection()
                        startScenario(
                            listOf(
                                ScreenshotatorScenarios.exportModelsFirstAccessoriesAll(userCollection),
                            ),
                        )
                    } catch (e: EmptyResultException) {
                    }
                }
                // First-accessories exports, "current" variant.
                setBehavior(views.exportModelsFirstAccessoriesCurrent) {
                    try {
                        val userCollection = ScenarioServices.get(UserCollection::class.java).requestCurrentUserCollection()
                        startScenario(
                            listOf(
                                ScreenshotatorScenarios.exportModelsFirstAccessoriesCurrent(userCollection),
                            ),
                        )
                    } catch (e: EmptyResultException) {
                    }
                }
                // Possibilities exports need both services. The collection is requested first, so
                // an EmptyResultException there skips the store request. A failure in either
                // request means no scenario is started.
                setBehavior(views.exportModelsPossibilitiesAll) {
                    try {
                        val userCollection = ScenarioServices.get(UserCollection::class.java).requestCurrentUserCollection()
                        val userEcolixStore = ScenarioServices.get(UserEcolixStore::class.java).requestUserEcolixStore()
                        startScenario(
                            listOf(
                                ScreenshotatorScenarios.exportModelsPossibilitiesAll(userCollection, userEcolixStore),
                            ),
                        )
                    } catch (e: EmptyResultException) {
                    }
                }
                // Same two-service flow as the button above, using the "current" possibilities
                // export builder.
                setBehavior(views.exportModelsPossibilitiesCurrent) {
                    try {
                        val userCollection = ScenarioServices.get(UserCollection::class.java).requestCurrentUserCollection()
                        val userEcolixStore = ScenarioServices.get(UserEcolixStore::class.java).requestUserEcolixStore()
                        startScenario(
                            listOf(
                                ScreenshotatorScenarios.exportModelsPossibilitiesCurrent(userCollection, userEcolixStore),
                            ),
                        )
                    } catch (e: EmptyResultException) {
                    }
                }
                // Exports the project built from the current collection. Its layout id ends in
                // _current, and there is no "all" counterpart.
                setBehavior(views.exportProject) {
                    try {
                        val userCollection = ScenarioServices.get(UserCollection::class.java).requestCurrentUserCollection()
                        startScenario(
                            listOf(
                                ScreenshotatorScenarios.exportProject(userCollection),
                            ),
                        )
                    } catch (e: EmptyResultException) {
                    }
                }
                // The photo buttons follow the same single-scenario pattern and mirror the export
                // pairs.
                setBehavior(views.photoAccessoriesAll) {
                    try {
                        val userCollection = ScenarioServices.get(UserCollection::class.java).requestCurrentUserCollection()
                        startScenario(
                            listOf(
                                ScreenshotatorScenarios.photoAccessoriesAll(userCollection),
                            ),
                        )
                    } catch (e: EmptyResultException) {
                    }
                }
                // "Current" accessories photo variant.
                setBehavior(views.photoAccessoriesCurrent) {
                    try {
                        val userCollection = ScenarioServices.get(UserCollection::class.java).requestCurrentUserCollection()
                        startScenario(
                            listOf(
                                ScreenshotatorScenarios.photoAccessoriesCurrent(userCollection),
                            ),
                        )
                    } catch (e: EmptyResultException) {
                    }
                }
                // First-accessories photo, "all" variant.
                setBehavior(views.photoFirstAccessoriesAll) {
                    try {
                        val userCollection = ScenarioServices.get(UserCollection::class.java).requestCurrentUserCollection()
                        startScenario(
                            listOf(
                                ScreenshotatorScenarios.photoFirstAccessoriesAll(userCollection),
                            ),
                        )
                    } catch (e: EmptyResultException) {
                    }
                }
                // First-accessories photo, "current" variant.
                setBehavior(views.photoFirstAccessoriesCurrent) {
                    try {
                        val userCollection = ScenarioServices.get(UserCollection::class.java).requestCurrentUserCollection()
                        startScenario(
                            listOf(
                                ScreenshotatorScenarios.photoFirstAccessoriesCurrent(userCollection),
                            ),
                        )
                    } catch (e: EmptyResultException) {
                    }
                }
                // Furniture photo, "all" variant.
                setBehavior(views.photoFurnitureAll) {
                    try {
                        val userCollection = ScenarioServices.get(UserCollection::class.java).requestCurrentUserCollection()
                        startScenario(
                            listOf(
                                ScreenshotatorScenarios.photoFurnitureAll(userCollection),
                            ),
                        )
                    } catch (e: EmptyResultException) {
                    }
                }
                // Furniture photo, "current" variant.
                setBehavior(views.photoFurnitureCurrent) {
                    try {
                        val userCollection = ScenarioServices.get(UserCollection::class.java).requestCurrentUserCollection()
                        startScenario(
                            listOf(
                                ScreenshotatorScenarios.photoFurnitureCurrent(userCollection),
                            ),
                        )
                    } catch (e: EmptyResultException) {
                    }
                }
                // Like the possibilities exports, this needs both the collection and the ecolix
                // store. It starts nothing if either request throws.
                setBehavior(views.photoPossibilitiesAll) {
                    try {
                        val userCollection = ScenarioServices.get(UserCollection::class.java).requestCurrentUserCollection()
                        val userEcolixStore = ScenarioServices.get(UserEcolixStore::class.java).requestUserEcolixStore()
                        startScenario(
                            listOf(
                                ScreenshotatorScenarios.photoPossibilitiesAll(userCollection, userEcolixStore),
                            ),
                        )
                    } catch (e: EmptyResultException) {
                    }
                }
                // "Current" possibilities photo, with the same two-service requests and the same
                // catch.
                setBehavior(views.photoPossibilitiesCurrent) {
                    try {
                        val userCollection = ScenarioServices.get(UserCollection::class.java).requestCurrentUserCollection()
                        val userEcolixStore = ScenarioServices.get(UserEcolixStore::class.java).requestUserEcolixStore()
                        startScenario(
                            listOf(
                                ScreenshotatorScenarios.photoPossibilitiesCurrent(userCollection, userEcolixStore),
                            ),
                        )
                    } catch (e: EmptyResultException) {
                    }
                }
                // The view property is named photoThemeAll, while the builder it calls is
                // photoThemesAll.
                setBehavior(views.photoThemeAll) {
                    try {
                        val userCollection = ScenarioServices.get(UserCollection::class.java).requestCurrentUserCollection()
                        startScenario(
                            listOf(
                                ScreenshotatorScenarios.photoThemesAll(userCollection),
                            ),
                        )
                    } catch (e: EmptyResultException) {
                    }
                }
                // "Current" themes photo, the last listener installed.
                setBehavior(views.photoThemeCurrent) {
                    try {
                        val userCollection = ScenarioServices.get(UserCollection::class.java).requestCurrentUserCollection()
                        startScenario(
                            listOf(
                                ScreenshotatorScenarios.photoThemesCurrent(userCollection),
                            ),
                        )
                    } catch (e: EmptyResultException) {
                    }
                }
            }
        }

    /**
     * Inline, so each call site's lambda body is copied into its own click listener. The parameter
     * is crossinline because it runs inside the listener lambda, where a non-local return is not
     * allowed. Calling this again on the same view replaces the earlier listener.
     */
    private inline fun setBehavior(button: View, crossinline behavior: () -> Unit) {
        button.setOnClickListener { behavior() }
    }

    /**
     * Holder for every control in fragment_visualization_screenshotator. Each property is declared
     * through CollectionUtils.unsafeLazy around a findView call for one layout id. The properties
     * are internal so that only code in this module reads them.
     */
    class ScreenshotatorView(root: View) : FragmentViewContent(root) {
        internal val close by CollectionUtils.unsafeLazy { findView(R.id.screenshotator_tools_close) }
        internal val fromFile by CollectionUtils.unsafeLazy { findView(R.id.screenshotator_tools_from_file) }

        /**
         * Cast to SwitchCompat, because the fragment needs isChecked and
         * setOnCheckedChangeListener. If the layout element with this id is a different type, the
         * cast throws when the property is first read.
         */
        internal val reportDetailed by CollectionUtils.unsafeLazy { findView(R.id.screenshotator_report_detailed) as SwitchCompat }
        internal val reportAll by CollectionUtils.unsafeLazy { findView(R.id.screenshotator_report_possibilities_all) }
        /**
         * Maps to the furniture_all id. The dimensions property below uses a separate
         * dimensions_all id even though both buttons call reportFurniture.
         */
        internal val reportFurniture by CollectionUtils.unsafeLazy { findView(R.id.screenshotator_report_furniture_all) }
        internal val reportEcolix by CollectionUtils.unsafeLazy { findView(R.id.screenshotator_report_ecolix) }
        internal val reportDimensions by CollectionUtils.unsafeLazy { findView(R.id.screenshotator_report_dimensions_all) }

        /**
         * The export ids follow the same _all / _current suffix scheme that the click setup pairs
         * up.
         */
        internal val exportModelsAll by CollectionUtils.unsafeLazy { findView(R.id.screenshotator_export_models_all) }
        internal val exportModelsCurrent by CollectionUtils.unsafeLazy { findView(R.id.screenshotator_export_models_current) }
        internal val exportModelsAccessoriesAll by CollectionUtils.unsafeLazy { findView(R.id.screenshotator_export_models_accessories_all) }
        internal val exportModelsAccessoriesCurrent by CollectionUtils.unsafeLazy { findView(R.id.screenshotator_export_models_accessories_current) }
        internal val exportModelsFirstAccessoriesAll by CollectionUtils.unsafeLazy { findView(R.id.screenshotator_export_models_first_accessories_all) }
        internal val exportModelsFirstAccessoriesCurrent by CollectionUtils.unsafeLazy { findView(R.id.screenshotator_export_models_first_accessories_current) }
        internal val exportModelsPossibilitiesAll by CollectionUtils.unsafeLazy { findView(R.id.screenshotator_export_models_possibilities_all) }
        internal val exportModelsPossibilitiesCurrent by CollectionUtils.unsafeLazy { findView(R.id.screenshotator_export_models_possibilities_current) }
        /**
         * The only export property whose id has a _current suffix with no _all partner.
         */
        internal val exportProject by CollectionUtils.unsafeLazy { findView(R.id.screenshotator_export_project_current) }

        /**
         * The declaration order here differs from the order the listeners are set. Lookups go by
         * id, so the order has no effect.
         */
        internal val photoPossibilitiesCurrent by CollectionUtils.unsafeLazy { findView(R.id.screenshotator_photo_possibilities_current) }
        internal val photoPossibilitiesAll by CollectionUtils.unsafeLazy { findView(R.id.screenshotator_photo_possibilities_all) }
        internal val photoAccessoriesAll by CollectionUtils.unsafeLazy { findView(R.id.screenshotator_photo_accessories_all) }
        internal val photoAccessoriesCurrent by CollectionUtils.unsafeLazy { findView(R.id.screenshotator_photo_accessories_current) }
        internal val photoFirstAccessoriesAll by CollectionUtils.unsafeLazy { findView(R.id.screenshotator_photo_first_accessories_all) }
        internal val photoFirstAccessoriesCurrent by CollectionUtils.unsafeLazy { findView(R.id.screenshotator_photo_first_accessories_current) }
        internal val photoFurnitureAll by CollectionUtils.unsafeLazy { findView(R.id.screenshotator_photo_furniture_all) }
        internal val photoFurnitureCurrent by CollectionUtils.unsafeLazy { findView(R.id.screenshotator_photo_furniture_current) }
        /**
         * The id uses themes while the property names use Theme.
         */
        internal val photoThemeAll by CollectionUtils.unsafeLazy { findView(R.id.screenshotator_photo_themes_all) }
        internal val photoThemeCurrent by CollectionUtils.unsafeLazy { findView(R.id.screenshotator_photo_themes_current) }

        /**
         * Empty, because onCreateView attaches all listeners and the switch state. The saved state
         * is not read here.
         */
        override fun bindViews(savedState: Bundle?) {
        }

        /**
         * Nothing is released on free. The listeners set in onCreateView stay on their views until
         * those views are discarded.
         */
        override fun free() {
        }
    }

    companion object {
        /**
         * Factory with no arguments bundle. The fragment reads no arguments, so a plain
         * constructor call is enough.
         */
        fun create(): ScreenshotatorFragment = ScreenshotatorFragment()
    }
}
