/*
 * Configures the shades chooser list for its base class, in the same way as the accessories
 * chooser. It also sets its own side margins, and resources decide whether photos are circular.
 * Alpha selection stays off, and only the title alpha follows mini mode. The empty-state text is
 * resolved once, on first read, and then cached.
 */
package com.talrerel.quadenix.android.activities.fragments.visualization.choosers.navigation.content.leaf

import android.os.Bundle

import com.google.android.gms.internal.measurement.AppHelpers
import com.talrerel.quadenix.android.activities.fragments.visualization.choosers.navigation.ChooserNavigationShades
import com.talrerel.quadenix.android.activities.fragments.visualization.choosers.navigation.content.ChooserBase
import com.talrerel.quadenix.android.optimumambiance.R
import com.talrerel.quadenix.core.model.objects.server.Catalog

import com.talrerel.quadenix.android.navigation.chooser.item.NavigationItem

class ChooserItemsShades : ChooserItemsBase(ChooserNavigationShades.navigationType()) {
    private val emptyMessageLazy = lazy { AppHelpers.text(this, R.string.no_shade) }
    override val emptyMessage: String by emptyMessageLazy

    /**
     * This getter is recomputed on each read and picks the mini or the regular column resource. A
     * detached fragment makes it throw.
     */
    override val numberOfColumns: Int
        get() = context!!.resources.getInteger(if (isMiniMode()) R.integer.part_chooser_mini_shades_recyclers_columns else R.integer.part_chooser_shades_recyclers_columns)

    /**
     * getDimensionPixelOffset truncates the dimension to whole pixels for the side margins.
     */
    override fun contentSideMargins(): Int = resources.getDimensionPixelOffset(R.dimen.part_chooser_shade_margins)
    override fun useAlphaSelection(): Boolean = false
    /**
     * This comes from a boolean resource, so resource qualifiers can change it per configuration.
     */
    override fun useCircularPhotos(): Boolean = resources.getBoolean(R.bool.display_circular_shade_photos)
    override fun useTitleAlphaSelection(): Boolean = isMiniMode()
    override fun defaultPhotoStyle(catalog: Catalog) = catalog.shadesPhotoStyle()

    companion object {
        // This stores the navigation item in arguments, so the fragment keeps it when it is
        // recreated.
        fun newInstance(navigationItem: NavigationItem): ChooserItemsShades = ChooserItemsShades().apply {
            val arguments = Bundle()
            ChooserBase.putNavigationItem(arguments, navigationItem)
            this.arguments = arguments
        }
    }
}
