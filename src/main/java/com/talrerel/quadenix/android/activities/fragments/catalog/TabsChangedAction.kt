/*
 * Applies one tab add/remove event to the multi-catalogue views. It shows the added tab's button
 * and hides the removed one, then sizes the tab bar's weight sum from the controller's available
 * tab count. A null tab on either side is ignored.
 */
package com.talrerel.quadenix.android.activities.fragments.catalog

import android.view.View
import com.talrerel.quadenix.android.activities.controllers.MultiCatalogControllerImpl
import com.talrerel.quadenix.android.interfaces.controllers.catalog.CatalogTab

class TabsChangedAction(private val added: CatalogTab?, private val removed: CatalogTab?) : (MultiCatalogViewHolder, MultiCatalogControllerImpl) -> Unit {
    override fun invoke(holder: MultiCatalogViewHolder, controller: MultiCatalogControllerImpl) {
        added?.let {
            holder.buttons[added]?.visibility = View.VISIBLE
        }
        removed?.let {
            holder.buttons[removed]?.visibility = View.GONE
        }

        // Counted from the controller, not from the visible buttons. With three available tabs,
        // weightSum becomes 3.0 and the close button stays visible.
        val nbAvailableTabs = controller.availableTabs.count()
        holder.tabBar.weightSum = nbAvailableTabs.toFloat()

        // Hide close button if only one tab to display.
        holder.closeButton.visibility = if (nbAvailableTabs <= 1) View.GONE else View.VISIBLE
    }

}
