package com.talrerel.quadenix.android.activities.fragments.catalog

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.talrerel.quadenix.android.activities.controllers.ParametricCatalogController
import com.talrerel.quadenix.android.activities.fragments.BaseFragment
import com.talrerel.quadenix.android.interfaces.controllers.ControllerBase
import com.talrerel.quadenix.android.interfaces.controllers.catalog.CatalogController
import com.talrerel.quadenix.android.interfaces.controllers.catalog.CatalogControllerParametric.ParametricData
import com.talrerel.quadenix.android.optimumambiance.R
import com.talrerel.quadenix.android.runtimeObjects.navigation.catalog.CatalogItem
import com.talrerel.quadenix.android.util.views.FragmentViewContent

/** The views of a parametric step, inside the step's frame. */
open class ParametricView(root: View) : FragmentViewContent(root)

/**
 * A parametric step of the catalogue: a title, the step's own view and a validate button. On
 * validate the step fills the parametric values; missing required decimals are shown as errors,
 * else the step acts, and then its required integers are checked.
 */
abstract class CatalogParametricBaseFragment<V : ParametricView> : BaseFragment<V>() {

    val catalogItem: CatalogItem by lazy { arguments!!.getSerializable(CATALOG_ITEM_KEY) as CatalogItem }

    var controller: CatalogController? = null
        private set

    abstract fun innerViewId(): Int

    abstract fun title(): String

    abstract fun validateButtonText(): String

    abstract fun requiredBigDecimals(): Array<ParametricData.BigDecimals>

    abstract fun requiredIntegers(): Array<ParametricData.Integers>

    /** Writes the step's inputs into the parametric values. */
    abstract fun fillParametricData()

    abstract fun onValidateClicked()

    abstract fun updateErrors(invalidBigDecimals: Set<ParametricData.BigDecimals>, invalidIntegers: Set<ParametricData.Integers>)

    override fun onAttach(context: Context) {
        super.onAttach(context)
        controller = controllers().get(targetController()!!) as CatalogController
    }

    override fun onDetach() {
        controller = null
        super.onDetach()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(R.layout.fragment_parametric, container, false)
        inflater.inflate(innerViewId(), root.requireViewById(R.id.fragment_parametric_content), true)
        root.requireViewById<TextView>(R.id.fragment_parametric_title).text = title()
        val validate = root.requireViewById<Button>(R.id.fragment_parametric_validate)
        validate.text = validateButtonText()
        validate.setOnClickListener { validate() }
        bindViewContent(root, savedInstanceState)
        return root
    }

    private fun validate() {
        val data = (controller as? ParametricCatalogController)?.parametricData ?: return
        fillParametricData()
        val invalidBigDecimals = requiredBigDecimals().filter { data[it] == null }.toSet()
        if (invalidBigDecimals.isNotEmpty()) {
            updateErrors(invalidBigDecimals, emptySet())
            return
        }
        onValidateClicked()
        updateErrors(emptySet(), requiredIntegers().filter { data[it] == null }.toSet())
    }

    companion object {
        private const val CATALOG_ITEM_KEY = "CATALOG_ITEM_KEY"

        /** The arguments of a step: its item and the key of its catalogue's controller. */
        fun newArguments(catalogItem: CatalogItem, targetController: ControllerBase.CatalogVisualization): Bundle {
            val arguments = Bundle()
            fillArguments(arguments, if (targetController.isInDrawer) DisplayMode.DRAWER else DisplayMode.NORMAL, targetController)
            arguments.putSerializable(CATALOG_ITEM_KEY, catalogItem)
            return arguments
        }
    }
}
