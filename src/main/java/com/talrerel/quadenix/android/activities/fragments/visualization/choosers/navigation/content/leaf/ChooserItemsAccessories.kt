/*
 * Configures the accessories chooser list by filling in the settings its base class asks for: the
 * navigation type, the empty-list text, a column count, the selection flags and the catalog photo
 * style. Instances are built through newInstance, which stores the navigation item in the
 * arguments Bundle. The empty text is computed once, on first read, and then cached.
 */
package com.talrerel.quadenix.android.activities.fragments.visualization.choosers.navigation.content.leaf

import android.os.Bundle

import com.google.android.gms.internal.measurement.AppHelpers
import com.talrerel.quadenix.android.activities.fragments.visualization.choosers.navigation.ChooserNavigationAccessories
import com.talrerel.quadenix.android.activities.fragments.visualization.choosers.navigation.content.ChooserBase
import com.talrerel.quadenix.android.optimumambiance.R
import com.talrerel.quadenix.core.model.objects.server.Catalog

import com.talrerel.quadenix.android.navigation.chooser.item.NavigationItem

class ChooserItemsAccessories : ChooserItemsBase(ChooserNavigationAccessories.navigationType()) {
    private val emptyMessageLazy = lazy { AppHelpers.text(this, R.string.no_accessory) }
    override val emptyMessage: String by emptyMessageLazy

    /**
     * This getter runs again on every read, so a switch of mini mode picks the other column
     * resource. It throws if the fragment has no context.
     */
    override val numberOfColumns: Int
        get() = context!!.resources.getInteger(if (isMiniMode()) R.integer.part_chooser_mini_accessories_recyclers_columns else R.integer.part_chooser_accessories_recyclers_columns)

    /**
     * Both alpha flags follow mini mode, so they are true only in mini mode.
     */
    override fun useAlphaSelection(): Boolean = isMiniMode()
    override fun useTitleAlphaSelection(): Boolean = isMiniMode()

    override fun defaultPhotoStyle(catalog: Catalog) = catalog.accessoriesPhotoStyle()
    override fun useCircularPhotos(): Boolean = false

    companion object {
        /**
         * Because the item goes into arguments rather than a field, a fragment the framework
         * recreates still has it.
         */
        fun newInstance(navigationItem: NavigationItem): ChooserItemsAccessories = ChooserItemsAccessories().apply {
            val arguments = Bundle()
            ChooserBase.putNavigationItem(arguments, navigationItem)
            this.arguments = arguments
        }
    }
}
