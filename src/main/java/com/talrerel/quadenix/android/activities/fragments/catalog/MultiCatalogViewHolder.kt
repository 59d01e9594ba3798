/*
 * Holds the multi-catalogue's views, each looked up lazily on first access: the three tab buttons
 * keyed by tab, the tab bar, the close button and the title. CatalogTabs, reached through
 * catalogTabs(), sets the title text and decides whether the close button is visible.
 */
package com.talrerel.quadenix.android.activities.fragments.catalog

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.talrerel.quadenix.android.interfaces.controllers.catalog.CatalogTab
import com.talrerel.quadenix.android.optimumambiance.R
import com.talrerel.quadenix.android.util.views.FragmentViewContent
import com.talrerel.quadenix.android.util.views.TalrerelButton

/** The views of the multi-catalogue: the tab bar with its buttons, title and close button. */
class MultiCatalogViewHolder(root: View) : FragmentViewContent(root) {

    /** The title and close button above the tabs. */
    inner class CatalogTabs {
        fun showCloseButton(shown: Boolean, animate: Boolean) {
            // The button shows only when asked and when the tab bar's weightSum is above 1. With a
            // weightSum of 1 it stays gone even when shown is true.
            closeButton.visibility = if (shown && tabBar.weightSum > 1) View.VISIBLE else View.GONE
        }

        fun setTitle(title: String?, animate: Boolean) {
            titleView.text = title
        }
    }

    /**
     * Lazy, so findView runs on first access, after the root exists. A missing id or an unexpected
     * view type fails at that point, not at construction.
     */
    val buttons: Map<CatalogTab, TalrerelButton> by lazy {
        mapOf(
            CatalogTab.COLLECTION to findView(R.id.fragment_multi_catalog_collection) as TalrerelButton,
            CatalogTab.CATALOG to findView(R.id.fragment_multi_catalog_catalog) as TalrerelButton,
            CatalogTab.BOOKMARKS to findView(R.id.fragment_multi_catalog_bookmarks) as TalrerelButton
        )
    }
    val tabBar: LinearLayout by lazy { findView(R.id.fragment_multi_catalog_tabs) as LinearLayout }
    val closeButton: View by lazy { findView(R.id.fragment_multi_catalog_close) }
    private val titleView: TextView by lazy { findView(R.id.fragment_multi_catalog_title) as TextView }
    private val tabs = CatalogTabs()

    fun catalogTabs() = tabs
}
