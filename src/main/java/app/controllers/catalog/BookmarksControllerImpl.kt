/*
 * Opens screens for the bookmarks screen. The catalogue opens by selecting its drawer item on the
 * controller's context. A furniture opens as a datasheet item built with a new configuration of
 * that furniture in the furniture's own catalogue.
 */
package app.controllers.catalog

import com.talrerel.quadenix.android.activities.BaseActivity
import com.talrerel.quadenix.android.activities.MainActivity
import com.talrerel.quadenix.android.interfaces.controllers.BookmarksController
import com.talrerel.quadenix.android.interfaces.controllers.ControllerBase
import com.talrerel.quadenix.android.runtimeObjects.navigation.catalog.CatalogItem
import com.talrerel.quadenix.core.controller.controllers.BaseControllerImpl
import com.talrerel.quadenix.core.model.objects.runtime.Configuration
import com.talrerel.quadenix.core.model.objects.server.Furniture

/**
 * Opens what the bookmarks screen asks for: the catalogue, as its drawer item, and a furniture's
 * datasheet, over the bookmarks in the main activity.
 */
class BookmarksControllerImpl(instanceKey: ControllerBase.ControllerInstanceKey) : BaseControllerImpl(instanceKey), BookmarksController {
    override var isInitialized = false

    override fun openCatalog() {
        context().onDrawerItemSelected(BaseActivity.DrawerItem.CATALOG)
    }

    /**
     * The controller's context must be a MainActivity here, since any other context makes the cast
     * throw ClassCastException. The datasheet opens on the catalogue the furniture itself belongs
     * to.
     */
    override fun showFurniture(furniture: Furniture, position: Int) {
        val catalog = furniture.catalog()
        (context() as MainActivity).openCatalog(
            CatalogItem(CatalogItem.Type.DATASHEET, null, catalog, configuration = Configuration(furniture, catalog, false, true, true))
        )
    }
}
