/*
 * Three stateless objects each return the CatalogVisualization key of one chooser's controller,
 * which is used to look that controller up.
 */
package com.talrerel.quadenix.android.activities.fragments.visualization.choosers.navigation

import com.talrerel.quadenix.android.interfaces.controllers.ControllerBase
import com.talrerel.quadenix.android.interfaces.controllers.ControllerBase.CatalogVisualization

/** The accessories' chooser. */
object ChooserNavigationAccessories {
    /** The key of its controller. */
    fun navigationType(): ControllerBase.ControllerInstanceKey = CatalogVisualization.CHOOSER_ACCESSORIES
}

/** The shades' chooser. */
object ChooserNavigationShades {
    /**
     * Returns a fixed key, so every call names the same controller instance.
     */
    fun navigationType(): ControllerBase.ControllerInstanceKey = CatalogVisualization.CHOOSER_SHADES
}

/** The themes' chooser. */
object ChooserNavigationThemes {
    fun navigationType(): ControllerBase.ControllerInstanceKey = CatalogVisualization.CHOOSER_THEMES
}
