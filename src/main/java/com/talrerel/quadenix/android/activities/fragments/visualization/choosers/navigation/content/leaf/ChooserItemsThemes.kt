/*
 * Configures the themes chooser list for its base class, with all three selection flags switched
 * off. Both the empty text and the column count are cached on first read. newInstance passes the
 * navigation item through the arguments Bundle.
 */
package com.talrerel.quadenix.android.activities.fragments.visualization.choosers.navigation.content.leaf

import android.os.Bundle

import com.google.android.gms.internal.measurement.AppHelpers
import com.talrerel.quadenix.android.activities.fragments.visualization.choosers.navigation.ChooserNavigationThemes
import com.talrerel.quadenix.android.activities.fragments.visualization.choosers.navigation.content.ChooserBase
import com.talrerel.quadenix.android.optimumambiance.R
import com.talrerel.quadenix.core.model.objects.server.Catalog

import com.talrerel.quadenix.android.navigation.chooser.item.NavigationItem

class ChooserItemsThemes : ChooserItemsBase(ChooserNavigationThemes.navigationType()) {
    private val emptyMessageLazy = lazy { AppHelpers.text(this, R.string.no_theme) }
    override val emptyMessage: String by emptyMessageLazy

    /**
     * Reading this before the fragment is attached throws. After the first read the value is fixed
     * for this instance and does not depend on mini mode.
     */
    private val numberOfColumnsLazy = lazy { context!!.resources.getInteger(R.integer.part_chooser_themes_recyclers_columns) }
    override val numberOfColumns: Int by numberOfColumnsLazy

    /**
     * All three flags return false whatever the mini mode.
     */
    override fun useAlphaSelection(): Boolean = false
    override fun useCircularPhotos(): Boolean = false
    override fun useTitleAlphaSelection(): Boolean = false

    override fun defaultPhotoStyle(catalog: Catalog) = catalog.shadesPhotoStyle()

    companion object {
        fun newInstance(navigationItem: NavigationItem): ChooserItemsThemes = ChooserItemsThemes().apply {
            val arguments = Bundle()
            ChooserBase.putNavigationItem(arguments, navigationItem)
            this.arguments = arguments
        }
    }
}
