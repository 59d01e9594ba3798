package com.talrerel.quadenix.android.interfaces.controllers.catalog

import com.talrerel.quadenix.android.interfaces.controllers.ControllerBase

/** The controller of the multi-catalogue: its tabs. */
interface MultiCatalogController : ControllerBase {
    fun currentTab(): CatalogTab?

    fun selectTab(tab: CatalogTab?)
}
