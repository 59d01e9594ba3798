package com.talrerel.quadenix.android.activities.fragments.catalog

import android.view.View
import com.talrerel.quadenix.android.activities.controllers.CatalogControllerImpl
import com.talrerel.quadenix.android.activities.controllers.MultiCatalogControllerImpl
import com.talrerel.quadenix.android.interfaces.controllers.catalog.CatalogTab
import com.talrerel.quadenix.android.optimumambiance.R

/** Runs a block on the multi-catalogue's views with its controller, while it has one. */
class ControllerBlockRunner(
    private val fragment: MultiCatalogFragment,
    private val block: (MultiCatalogViewHolder, MultiCatalogControllerImpl) -> Unit
) : (MultiCatalogViewHolder) -> Unit {
    override fun invoke(holder: MultiCatalogViewHolder) {
        val key = fragment.targetController() ?: return
        if (fragment.isAdded) block(holder, fragment.controllers().get(key) as MultiCatalogControllerImpl)
    }
}

/** A tab's button selects its tab. */
class TabButtonClickListener(private val fragment: MultiCatalogFragment, private val tab: CatalogTab) : View.OnClickListener {
    override fun onClick(v: View) {
        (fragment.controllers().get(fragment.targetController()!!) as MultiCatalogControllerImpl).selectTab(tab)
    }
}

/**
 * Shows the catalogue of the selected tab in the tab container: its controller first loads the
 * tab's item. No tab leaves the container empty.
 */
class CatalogTabUpdate(
    private val newFragment: CatalogFragment?,
    private val fragment: MultiCatalogFragment,
    private val holder: MultiCatalogViewHolder,
    private val controller: MultiCatalogControllerImpl
) : () -> Unit {
    override fun invoke() {
        val manager = fragment.childFragmentManager
        val transaction = manager.beginTransaction()
        if (newFragment == null) {
            manager.findFragmentById(R.id.fragment_multi_catalog_container)?.let { transaction.remove(it) }
        } else {
            val item = controller.currentTab()?.let { controller.itemOf(it) }
            if (item != null) (fragment.controllers().get(newFragment.targetController()!!) as CatalogControllerImpl).load(item)
            transaction.replace(R.id.fragment_multi_catalog_container, newFragment)
        }
        transaction.commit()
    }
}
