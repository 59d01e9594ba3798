/*
 * Callbacks for the parametric catalogue steps. ButtonCreator adds one button per door count to
 * the view's grid and records it in the view's buttons map. A tap on that button writes the count
 * into the parametric controller's data and activates only that button. The two consumers handle
 * the result of reading the optissime furniture: the first item goes to the controller's 3D view,
 * and an error's message goes to the activity.
 */
package com.talrerel.quadenix.android.activities.fragments.catalog

import android.view.LayoutInflater
import android.widget.Button
import androidx.gridlayout.widget.GridLayout
import com.talrerel.quadenix.android.activities.BaseActivity
import com.talrerel.quadenix.android.activities.controllers.CatalogControllerImpl
import com.talrerel.quadenix.android.activities.controllers.ParametricCatalogController
import com.talrerel.quadenix.android.interfaces.controllers.catalog.CatalogControllerParametric.ParametricData
import com.talrerel.quadenix.android.optimumambiance.R
import com.talrerel.quadenix.core.model.objects.server.Furniture
import io.reactivex.functions.Consumer

/** Adds the button of a door count to the grid; tapping it chooses that count. */
class ButtonCreator(
    private val fragment: CatalogParametricItemCountFragment,
    private val inflater: LayoutInflater,
    private val doorsCount: Int
) : (CatalogParametricItemCountFragment.ParametricItemCountView) -> Unit {
    override fun invoke(view: CatalogParametricItemCountFragment.ParametricItemCountView) {
        // Inflated against the grid but not attached, so the button keeps layout params generated
        // for the grid. addView then attaches it with the adjusted params.
        val button = inflater.inflate(R.layout.item_parametric_itemcount_button, view.gridLayout, false) as Button
        button.text = doorsCount.toString()
        val params = GridLayout.LayoutParams(button.layoutParams)
        // A width of 0 with column weight 1 and an undefined start puts each button in the next
        // free cell. The buttons then share the row width equally.
        params.width = 0
        params.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f)
        view.gridLayout.addView(button, params)
        // Keyed by count, so a repeated count replaces the earlier map entry while both buttons
        // stay in the grid.
        view.buttons[doorsCount] = button
        button.setOnClickListener {
            // Does nothing, and changes no state, when the fragment's controller is not
            // parametric.
            val controller = fragment.controller as? ParametricCatalogController ?: return@setOnClickListener
            controller.parametric.data.setInteger(ParametricData.Integers.ITEM_COUNT, doorsCount)
            // Activates the tapped button and deactivates every other registered one. For example,
            // tapping 3 among 2, 3 and 4 leaves only 3 active.
            for ((count, other) in view.buttons) other.isActivated = count == doorsCount
        }
    }
}

/** The displayable furniture of the optissime category: the first one shows in 3D. */
class OptissimeFurnituresLoadedConsumer(private val fragment: CatalogParametricItemCountOptissimeFragment) : Consumer<List<Furniture>> {
    override fun accept(furnitures: List<Furniture>) {
        val controller = fragment.controller as? CatalogControllerImpl ?: return
        // An empty list visualises nothing.
        furnitures.firstOrNull()?.let { controller.visualizeFurniture(it, true) }
    }
}

/** The optissime furniture could not be read: the error is shown. */
class OptissimeFurnituresErrorConsumer(private val fragment: CatalogParametricItemCountOptissimeFragment) : Consumer<Throwable> {
    override fun accept(error: Throwable) {
        (fragment.activity as? BaseActivity)?.showError(error.message)
    }
}
