package com.talrerel.quadenix.android.interfaces.controllers

import com.talrerel.quadenix.core.model.objects.runtime.PartChooserItem

/**
 * A part chooser's screen, told by its controller of the items' loading.
 */
interface ChooserItemsListener {
    fun startLoading()

    fun stopLoading()

    fun onItemsReady(items: List<PartChooserItem>)

    /** Shows which items are the chosen ones. */
    fun refreshPartSelection()

    /** Builds the list again. */
    fun refreshContent()
}
