/*
 * Pushes the title and close-button flag to the holder's catalog tabs, passing false to both
 * calls.
 */
package com.talrerel.quadenix.android.activities.fragments.catalog

class TitleChangedAction(val closeButton: Boolean, val title: String?) : (MultiCatalogViewHolder) -> Unit {
    override fun invoke(holder: MultiCatalogViewHolder) {
        holder.catalogTabs().showCloseButton(closeButton, false)
        holder.catalogTabs().setTitle(title, false)
    }

}
