/*
 * Shows a parametric catalog step where the user picks an item count from a grid of buttons, one
 * for each count allowed for the width chosen earlier. onCreateView sets the grid's column count
 * from the controller mode and reads WIDTH from the controller's shared parametric data. It stores
 * a middle default under ITEM_COUNT if none is set, creates the buttons, and then highlights the
 * current count. onValidateClicked runs the catalog item's end action, but only when the
 * parametric state allows it.
 */
package com.talrerel.quadenix.android.activities.fragments.catalog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.gridlayout.widget.GridLayout
import com.google.android.gms.internal.measurement.AppHelpers
import com.talrerel.quadenix.android.activities.controllers.ParametricCatalogController
import com.talrerel.quadenix.android.interfaces.controllers.ControllerBase
import com.talrerel.quadenix.android.interfaces.controllers.catalog.CatalogController
import com.talrerel.quadenix.android.interfaces.controllers.catalog.CatalogControllerParametric
import com.talrerel.quadenix.android.optimumambiance.R
import com.talrerel.quadenix.android.runtimeObjects.navigation.catalog.CatalogItem
import app.util.CollectionUtils

class CatalogParametricItemCountFragment : CatalogParametricBaseFragment<CatalogParametricItemCountFragment.ParametricItemCountView>() {

    /**
     * ITEM_COUNT is the only integer key this step declares.
     */
    override fun requiredIntegers() =
        arrayOf(CatalogControllerParametric.ParametricData.Integers.ITEM_COUNT)

    override fun innerViewId() = R.layout.fragment_parametric_itemcount

    override fun title() = AppHelpers.text(this, R.string.doors_count)

    /**
     * The label matches the end action that onValidateClicked will run. Any other end action,
     * including null, throws here.
     */
    override fun validateButtonText() = when (catalogItem.endAction) {
        CatalogItem.EndAction.VISUALIZE -> AppHelpers.text(this, R.string.display_in_3d)
        CatalogItem.EndAction.ADD_TO_CART -> AppHelpers.text(this, R.string.add_to_cart)
        CatalogItem.EndAction.DISPLAY_CATEGORY -> AppHelpers.text(this, R.string.next)
        else -> throw IllegalArgumentException("Unsupported parametric end action : " + catalogItem.endAction)
    }

    /**
     * Activates only the button whose key equals the stored ITEM_COUNT, or defaultItemCount if
     * none is stored, and deactivates every other button in the map.
     */
    private fun refreshSelection() = withViews {
        val controller = controller!! as ParametricCatalogController
        val selectedValue = controller.parametric.data.integer(CatalogControllerParametric.ParametricData.Integers.ITEM_COUNT) ?: defaultItemCount
        for ((key, button) in buttons) {
            button.isActivated = key == selectedValue
        }
    }

    /**
     * No decimal key is declared, even though onCreateView reads WIDTH.
     */
    override fun requiredBigDecimals() = arrayOf<CatalogControllerParametric.ParametricData.BigDecimals>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = super.onCreateView(inflater, container, savedInstanceState)

        val controller = controller!! as ParametricCatalogController
        // HOME and FULLSCREEN share one column resource. Because this when is exhaustive, adding a
        // new Mode needs a new branch here.
        val columnsRes: Int = when (controller.mode()) {
            CatalogController.Mode.DRAWER -> R.integer.parametric_itemcount_columns_drawer
            CatalogController.Mode.VISUALIZATION -> R.integer.parametric_itemcount_columns_configurator
            CatalogController.Mode.HOME, CatalogController.Mode.FULLSCREEN -> R.integer.parametric_itemcount_columns_fullscreen
        }
        withViews { gridLayout.columnCount = this.resources.getInteger(columnsRes) }

        val parametricData = controller.parametric.data
        // An earlier step must already have set WIDTH; if it is null, the !! throws.
        val selectedWidth = parametricData.bigDecimal(CatalogControllerParametric.ParametricData.BigDecimals.WIDTH)!!

        val minimumDoorsCount = catalogItem.parametricConfiguration!!.minimumDoorCountFor(selectedWidth)
        val maximumDoorsCount = catalogItem.parametricConfiguration!!.maximumDoorCountFor(selectedWidth)

        // Integer division rounds down. For example, a minimum of 2 and a maximum of 5 give (2 +
        // 5) / 2 = 3.
        defaultItemCount = (minimumDoorsCount + maximumDoorsCount) / 2
        // The default is written only when no count exists, so a count stored earlier is kept.
        if (parametricData.integer(CatalogControllerParametric.ParametricData.Integers.ITEM_COUNT) == null)
            parametricData.setInteger(CatalogControllerParametric.ParametricData.Integers.ITEM_COUNT, defaultItemCount)
        // Creating the buttons
        for (doorsCount in minimumDoorsCount..maximumDoorsCount) withViews(ButtonCreator(this, inflater, doorsCount))

        // Runs after the default is stored and the buttons are created, so it can mark the right
        // one.
        refreshSelection()
        return v
    }

    override fun fillParametricData() = Unit

    override fun createViewInternal(root: View) =
            ParametricItemCountView(root)

    /**
     * Invalid keys are ignored, so this step shows no error state.
     */
    override fun updateErrors(invalidBigDecimals: Set<CatalogControllerParametric.ParametricData.BigDecimals>, invalidIntegers: Set<CatalogControllerParametric.ParametricData.Integers>) = Unit

    override fun onValidateClicked() {
        val controller = controller!! as ParametricCatalogController
        val parametricState = controller.parametric

        val state = parametricState.state!!
        // If the output cannot change or is already final, the click does nothing.
        val canGoToEndAction = state.canOutputChange && !state.output().isFinal()
        if (canGoToEndAction) when (catalogItem.endAction!!) {
            CatalogItem.EndAction.VISUALIZE -> parametricState.controller!!.visualize(catalogItem.configuration()!!, true)
            CatalogItem.EndAction.ADD_TO_CART -> parametricState.controller!!.addToCart(catalogItem.configuration()!!.furniture(), true)
            // Displays the item's direct children. The safe call skips this when baseNavigation is
            // null.
            CatalogItem.EndAction.DISPLAY_CATEGORY -> parametricState.controller!!.catalogNavigation().baseNavigation?.displayItems(CatalogItem.childrenOf(catalogItem, CatalogItem.ChildrenType.DIRECT_CHILDREN))
            else -> throw IllegalArgumentException("Unsuported parametric end action : " + catalogItem.endAction)
        }
    }

    /**
     * The fallback of refreshSelection: the middle of the door counts of this step's width.
     */
    private var defaultItemCount = 1

    companion object {

        /**
         * The catalog item and target controller travel in the arguments built by the base class's
         * newArguments.
         */
        fun newInstance(catalogItem: CatalogItem, targetController: ControllerBase.CatalogVisualization) =
                CatalogParametricItemCountFragment().apply {
                    arguments = CatalogParametricBaseFragment.newArguments(catalogItem, targetController)
                }
    }

    class ParametricItemCountView(root: View) : ParametricView(root) {

        /**
         * The grid is looked up on first access, not when the view is constructed.
         */
        internal val gridLayout by CollectionUtils.unsafeLazy { findView(R.id.fragment_parametric_itemcount_grid) as GridLayout }

        /**
         * Maps each count to its button; refreshSelection walks this map.
         */
        internal val buttons = HashMap<Int, Button>()

        /**
         * After free clears the map, refreshSelection has no buttons to update.
         */
        public override fun free() {
            buttons.clear()
        }

        public override fun bindViews(savedState: Bundle?) = Unit
    }
}
