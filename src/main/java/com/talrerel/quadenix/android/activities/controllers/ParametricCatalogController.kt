package com.talrerel.quadenix.android.activities.controllers

import com.talrerel.quadenix.android.interfaces.controllers.catalog.CatalogController
import com.talrerel.quadenix.android.interfaces.controllers.catalog.CatalogControllerParametric.ParametricData

/**
 * A catalogue controller that walks the parametric steps: the values chosen there, and the
 * controller and state the steps act through.
 */
interface ParametricCatalogController {

    /** The parametric values of a catalogue controller, with that controller and its state. */
    class ParametricState(val controller: CatalogControllerImpl?) {
        val parametricData = ParametricData()

        val data: ParametricData
            get() = parametricData

        val state: CatalogControllerImpl.CatalogState?
            get() = controller?.catalogState()
    }

    val parametricState: ParametricState

    val parametric: ParametricState
        get() = parametricState

    val parametricData: ParametricData
        get() = parametricState.parametricData

    fun mode(): CatalogController.Mode
}
