/*
 * Holds one controller per key for an activity and creates each lazily on the first get. create
 * chooses the controller class for the key. The new controller is then attached to the activity
 * and given the sub-bundle saved under its key's name. save writes each created controller's state
 * into its own bundle under that same name, which is where a later registry built with that saved
 * state looks. invalidate walks the activity's fragment tree and asks each BaseFragment to refresh
 * the given content.
 */
package com.talrerel.quadenix.core.controller.controllers

import android.os.Bundle
import androidx.fragment.app.Fragment
import app.controllers.catalog.BookmarksControllerImpl
import app.controllers.catalog.HomeControllerImpl
import cart.controller.CartControllerImpl
import com.talrerel.quadenix.android.app.controllers.sender.SenderControllerImpl
import com.talrerel.quadenix.android.activities.BaseActivity
import com.talrerel.quadenix.android.activities.controllers.BarcodesControllerImpl
import com.talrerel.quadenix.android.activities.controllers.CatalogControllerImpl
import com.talrerel.quadenix.android.activities.controllers.ChooserControllerImpl
import com.talrerel.quadenix.android.activities.controllers.MultiCatalogControllerImpl
import com.talrerel.quadenix.android.activities.controllers.ProjectControllerImpl
import com.talrerel.quadenix.android.activities.controllers.RecapControllerImpl
import com.talrerel.quadenix.android.activities.controllers.ToolAlbumControllerImpl
import com.talrerel.quadenix.android.activities.fragments.BaseFragment
import com.talrerel.quadenix.android.interfaces.controllers.ControllerBase
import com.talrerel.quadenix.android.interfaces.controllers.ControllerBase.CatalogVisualization
import com.talrerel.quadenix.core.controller.application.ControllerApp

/**
 * The controllers of an activity, one per key, created when first asked for; each gets back the
 * state it saved before the activity was created again.
 */
class ControllerRegistry(private val activity: BaseActivity, private val savedState: Bundle?) {
    /**
     * Only controllers asked for during this registry's life are held, so save stores nothing for
     * keys never requested.
     */
    private val controllers = LinkedHashMap<ControllerBase.ControllerInstanceKey, BaseControllerImpl>()

    /**
     * getOrPut runs the block only for a new key. Later calls return the same instance without
     * attaching or restoring it again.
     */
    fun get(key: ControllerBase.ControllerInstanceKey): ControllerBase = controllers.getOrPut(key) {
        create(key).also {
            it.attachTo(activity)
            // On a first launch savedState is null, the bundle is null and the controller keeps
            // its defaults. Otherwise, for a key named K, the bundle "K" holds entries such as
            // "K_ATTACHED" written by bindingKey.
            it.onRetrieveInstanceState(savedState?.getBundle(key.name()))
        }
    }

    /**
     * Several keys share one class, each instance keeping its own key. The multi-catalogue and
     * catalogue controllers need the key as CatalogVisualization, which the matched constants
     * guarantee. A key in no branch makes get throw IllegalArgumentException.
     */
    private fun create(key: ControllerBase.ControllerInstanceKey): BaseControllerImpl = when (key) {
        CatalogVisualization.HOME -> HomeControllerImpl(key)
        CatalogVisualization.BOOKMARKS_IN_ACTIVITY, CatalogVisualization.BOOKMARKS_IN_DRAWER -> BookmarksControllerImpl(key)
        CatalogVisualization.CART_IN_ACTIVITY -> CartControllerImpl(key)
        CatalogVisualization.SENDER_IN_ACTIVITY -> SenderControllerImpl(key)
        CatalogVisualization.PROJECTS_IN_ACTIVITY, CatalogVisualization.PROJECTS_IN_DRAWER -> ProjectControllerImpl(key)
        CatalogVisualization.MULTI_CATALOG_IN_VISUALIZATION, CatalogVisualization.MULTI_CATALOG_DATASHEET_IN_VISUALIZATION,
        CatalogVisualization.MULTI_CATALOG_REPLACEMENT_IN_VISUALIZATION -> MultiCatalogControllerImpl(key as CatalogVisualization)
        CatalogVisualization.FULLSCREEN, CatalogVisualization.DRAWER, CatalogVisualization.VISUALIZATION,
        CatalogVisualization.CATALOG_IN_VISUALIZATION, CatalogVisualization.CATALOG_DATASHEET_IN_VISUALIZATION,
        CatalogVisualization.CATALOG_REPLACEMENT_IN_VISUALIZATION, CatalogVisualization.COLLECTION_IN_VISUALIZATION,
        CatalogVisualization.BOOKMARKS_IN_VISUALIZATION, CatalogVisualization.DATASHEET_IN_VISUALIZATION,
        CatalogVisualization.DATASHEET_REPLACEMENT_IN_VISUALIZATION -> CatalogControllerImpl(key as CatalogVisualization)
        CatalogVisualization.ALBUM -> ToolAlbumControllerImpl(key)
        CatalogVisualization.BARCODES -> BarcodesControllerImpl(key)
        CatalogVisualization.RECAP_CART, CatalogVisualization.RECAP_ONLY, CatalogVisualization.RECAP_PROJECT,
        CatalogVisualization.RECAP_SEND -> RecapControllerImpl(key)
        CatalogVisualization.CHOOSER_ACCESSORIES, CatalogVisualization.CHOOSER_SHADES,
        CatalogVisualization.CHOOSER_THEMES -> ChooserControllerImpl(key)
        else -> throw IllegalArgumentException("No controller for $key")
    }

    /** The activity's screens, and the screens inside them, reload what the refreshables concern. */
    fun invalidate(vararg refreshables: ControllerApp.Refreshable) {
        // Every fragment is asked to refresh, added or not. Children are read only from added
        // fragments, because a fragment that is not attached throws IllegalStateException from
        // childFragmentManager.
        fun refresh(fragments: List<Fragment>): Unit = fragments.forEach {
            (it as? BaseFragment<*>)?.refreshContent(*refreshables)
            if (it.isAdded) refresh(it.childFragmentManager.fragments)
        }
        // The walk starts at the activity's top-level fragments and recurses as deep as they nest.
        refresh(activity.supportFragmentManager.fragments)
    }

    /**
     * Each controller writes into a fresh Bundle, so two controllers using the same entry names
     * cannot overwrite each other.
     */
    fun save(outState: Bundle) {
        for ((key, controller) in controllers) {
            outState.putBundle(key.name(), Bundle().also { controller.onSaveInstanceState(it) })
        }
    }
}
