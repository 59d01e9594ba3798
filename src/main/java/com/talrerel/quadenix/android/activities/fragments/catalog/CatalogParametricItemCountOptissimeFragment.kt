/*
 * Shows two radio choices for a parametric catalog item, one for the minimum door size and one for
 * the maximum, both read from the item's parametric configuration. Each label also shows a door
 * count, worked out from that door size and the furniture WIDTH already stored in the controller's
 * parametric data. On validation, the checked choice's door width and count are written back as
 * the ITEM_WIDTH and ITEM_COUNT integers. WIDTH and the configuration must be set before the view
 * is created, because the labels are built there through non-null assertions. The fragment also
 * requests the displayable furniture of the item's category and hands the results to consumer
 * objects that hold this fragment.
 */
package com.talrerel.quadenix.android.activities.fragments.catalog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.RadioGroup
import androidx.appcompat.widget.AppCompatRadioButton
import app.util.CollectionUtils
import com.google.android.gms.internal.measurement.AppHelpers
import com.google.common.base.Optional
import com.talrerel.quadenix.android.activities.controllers.CatalogControllerImpl
import com.talrerel.quadenix.android.interfaces.controllers.ControllerBase
import com.talrerel.quadenix.android.interfaces.controllers.catalog.CatalogControllerParametric.ParametricData
import com.talrerel.quadenix.android.optimumambiance.R
import com.talrerel.quadenix.android.runtimeObjects.navigation.catalog.CatalogItem
import com.talrerel.quadenix.core.datalayer.DataLayer
import com.talrerel.quadenix.core.datalayer.cached.FurnitureData
import com.talrerel.quadenix.core.model.objects.server.ParametricConfiguration
import java.math.BigDecimal

class CatalogParametricItemCountOptissimeFragment :
    CatalogParametricBaseFragment<CatalogParametricItemCountOptissimeFragment.ParametricItemCountView>() {

    // <editor-fold desc="Factory">
    companion object {
        /** Create a [CatalogParametricItemCountOptissimeFragment] instance with arguments. */
        fun newInstance(
            catalogItem: CatalogItem,
            targetController: ControllerBase.CatalogVisualization
        ): CatalogParametricItemCountOptissimeFragment {
            // The second also block returns the configured instance from newInstance itself, so
            // the chain's own value is never used.
            CatalogParametricItemCountOptissimeFragment()
                .also {
                    it.arguments = CatalogParametricBaseFragment.newArguments(
                        catalogItem, targetController
                    )
                }
                .also {
                    // Returns the fragment with the base-class arguments built from the catalog
                    // item and target controller.
                    return it
                }
        }
    }
    // </editor-fold>

    // <editor-fold desc="LifeCycle">
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? = super
        .onCreateView(inflater, container, savedInstanceState)
        .apply {
            // The labels are filled in on every view creation, so they follow the WIDTH value
            // current at that moment.
            withViews {
                minRadio.initText()
                maxRadio.initText()
                // Checking the minimum choice by default means a choice is already selected when
                // validation runs.
                itemCountRadioGroup.check(minRadio.id)
            }
        }
    // </editor-fold>

    // <editor-fold desc="ParametricBaseFragment">
    override fun innerViewId(): Int = R.layout.fragment_parametric_optissimeitemcount

    override fun createViewInternal(root: View): ParametricItemCountView =
        ParametricItemCountView(root)

    override fun validateButtonText(): String =
        AppHelpers.text(this, R.string.display_in_3d)

    /**
     * If no button matches the checked id, both values passed to setInteger are null.
     */
    override fun onValidateClicked(): Unit = withViews {
        //Get the selected radio button
        val selectedButton = this
            .itemCountRadioGroup
            .findViewById<RadioButton>(this.itemCountRadioGroup.checkedRadioButtonId)
        //Extract the precise size
        val itemWidth = selectedButton?.doorSize()?.toInt()
        // The count is computed again from the current WIDTH rather than taken from the label
        // text. The width is truncated by toInt, so a door size of 45.7 is stored as 45.
        val itemCount = selectedButton?.numberOfDoors()
        //Set values
        (controller!! as CatalogControllerImpl)
            .parametricController
            .parametricData
            .setInteger(ParametricData.Integers.ITEM_COUNT, itemCount)
        (controller!! as CatalogControllerImpl)
            .parametricController
            .parametricData
            .setInteger(ParametricData.Integers.ITEM_WIDTH, itemWidth)
    }
    // </editor-fold>

    // <editor-fold desc="CatalogParametricBaseFragment">
    override fun title(): String = AppHelpers.text(this, R.string.doors_count)

    /**
     * Any invalid values are ignored here, and no error is shown on the radio choices.
     */
    override fun updateErrors(
        invalidBigDecimals: Set<ParametricData.BigDecimals>,
        invalidIntegers: Set<ParametricData.Integers>
    ) {
    }

    /**
     * These are exactly the two integers that onValidateClicked writes.
     */
    override fun requiredIntegers(): Array<ParametricData.Integers> = arrayOf(
        ParametricData.Integers.ITEM_COUNT, ParametricData.Integers.ITEM_WIDTH
    )

    override fun requiredBigDecimals(): Array<ParametricData.BigDecimals> =
        arrayOf()

    /**
     * The subscription is registered under the "optissime_furniture" key. A null category on the
     * catalog item throws before any request is made.
     */
    override fun fillParametricData() {
        //Load the displayable furnitures of the item's category
        subscriptionManager().add("optissime_furniture") {
            DataLayer
                .furnitures()
                .byCategory(
                    catalogItem.category!!,
                    Optional.absent(),
                    FurnitureData.DisplayableRule.ONLY_DISPLAYABLE,
                    FurnitureData.RoomsMode.EXCLUDE_ROOMS
                )
                .toList()
                .subscribe(OptissimeFurnituresLoadedConsumer(this), OptissimeFurnituresErrorConsumer(this))
        }
    }
    // </editor-fold>

    // <editor-fold desc="Text generator">
    /** Get door size from the given [RadioButton] */
    private fun RadioButton.doorSize(): BigDecimal = when (id) {
        // Only the two radio ids are mapped; any other button id throws IllegalArgumentException.
        R.id.fragment_parametric_optissime_radio_min -> catalogItem.parametricConfiguration!!.optissimeDoorSizeMin
        R.id.fragment_parametric_optissime_radio_max -> catalogItem.parametricConfiguration!!.optissimeDoorSizeMax
        else -> throw IllegalArgumentException("Unsupported radio button id !")
    }

    /** Get the number of doors for the given [RadioButton] id */
    private fun RadioButton.numberOfDoors(): Int {
        // The door count comes from ParametricConfiguration.optissimeNumberOfDoorsFor, using this
        // door size and the stored furniture width.
        val doorSize = this.doorSize()
        val furnitureSize =
            (controller!! as CatalogControllerImpl)
                .parametricController
                .parametricData
                .getBigDecimal(ParametricData.BigDecimals.WIDTH)!!
        return ParametricConfiguration
            .optissimeNumberOfDoorsFor(doorSize, furnitureSize)
    }

    /** Initialize radio text with good size and good number of doors */
    private fun RadioButton.initText() {
        // The format arguments are the door count first, then the door size truncated to an
        // integer.
        text = AppHelpers.text(
            this@CatalogParametricItemCountOptissimeFragment,
            R.string.sentence_optissime_doors,
            this.numberOfDoors(),
            this.doorSize().toInt()
        )
    }
    // </editor-fold>

    // <editor-fold desc="ParametricView">
    class ParametricItemCountView(root: View) : ParametricView(root) {
        /**
         * Each view is looked up from the root through findView when it is first read.
         */
        internal val itemCountRadioGroup by CollectionUtils.unsafeLazy { findView(R.id.fragment_parametric_optissime_radiogroup) as RadioGroup }
        internal val minRadio by CollectionUtils.unsafeLazy { findView(R.id.fragment_parametric_optissime_radio_min) as AppCompatRadioButton }
        internal val maxRadio by CollectionUtils.unsafeLazy { findView(R.id.fragment_parametric_optissime_radio_max) as AppCompatRadioButton }

        /**
         * Nothing to bind here; the radio texts and the default selection are set in onCreateView.
         */
        override fun bindViews(savedState: Bundle?) {}
    }
    // </editor-fold>
}
