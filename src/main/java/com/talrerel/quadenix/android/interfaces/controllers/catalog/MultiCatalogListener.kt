package com.talrerel.quadenix.android.interfaces.controllers.catalog

/** Told by the multi-catalogue controller what its tabs show. */
interface MultiCatalogListener {
    fun reloadCatalogTab()

    fun titleChanged(title: String?, closeButton: Boolean)

    fun availableTabsChange(added: CatalogTab?, removed: CatalogTab? = null)
}
