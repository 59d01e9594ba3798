package com.talrerel.quadenix.android.interfaces.controllers.catalog

/** Told when the catalogue's title changes; the toolbar is updated when asked. */
interface CatalogTitleListener {
    fun onTitleChanged(updateToolbar: Boolean)
}
