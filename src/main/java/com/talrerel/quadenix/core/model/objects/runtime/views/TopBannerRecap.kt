/*
 * Builds the configurator's top-banner recap items and decides which banner variant, if any,
 * applies. The constructor passes all its inputs to ProjectRecapView.forBannerRecap and keeps only
 * the items it returns. bannerMode is a companion function, so callers can pick a mode from a
 * configuration without building a recap.
 */
package com.talrerel.quadenix.core.model.objects.runtime.views

import com.talrerel.quadenix.core.model.configuration.ModelConfiguration
import com.talrerel.quadenix.core.model.objects.runtime.Configuration
import com.talrerel.quadenix.core.model.objects.runtime.Project
import com.talrerel.quadenix.core.model.objects.runtime.views.configuration.generic.ConfigurationViewItem
import com.talrerel.quadenix.core.model.objects.runtime.views.configuration.generic.TopBannerMode
import com.talrerel.quadenix.core.model.objects.runtime.views.project.ProjectRecapView
import com.talrerel.quadenix.core.model.objects.server.Accessory
import com.talrerel.quadenix.core.model.objects.server.Shade
import com.talrerel.quadenix.core.model.objects.server.ShadeCategory

class TopBannerRecap internal constructor(
    configuration: Configuration,
    project: Project,
    selectedAccessory: Accessory?,
    chooserCategories: List<ShadeCategory>,
    selectedShadeCategory: ShadeCategory?,
    availableShadesFiller: Function2<ShadeCategory, Shade, Unit>
) {
    /**
     * Set once in init and never changed; none of the other constructor inputs are kept on the
     * instance.
     */
    val items: List<ConfigurationViewItem>

    init {
        items = ProjectRecapView.forBannerRecap(
            configuration,
            project,
            selectedAccessory,
            chooserCategories,
            selectedShadeCategory,
            availableShadesFiller
        ).items
    }

    companion object {
        // A banner is shown only for a configuration with furniture that has accessories or shades selected
        fun bannerMode(configuration: Configuration?): TopBannerMode {
            // The feature flag is checked first, so when it is off no configuration is inspected;
            // a null configuration always yields NO_BANNER.
            val shouldDisplayBanner = (ModelConfiguration.enableConfiguratorBannerRecap
                    && configuration != null
                    && configuration.hasFurniture()
                    && (!configuration.accessories().isEmpty() || !configuration.shades().isEmpty()))
            return if (shouldDisplayBanner) {
                // The order of the branches matters: modular furniture wins even if the
                // configuration also has a collection, so modular furniture with a collection
                // gives BANNER_MODULAR, not BANNER_PRODUCT_CHOOSER.
                when {
                    // The !! cannot fail here because shouldDisplayBanner is only true when
                    // configuration is non-null.
                    configuration!!.furniture().isModular -> TopBannerMode.BANNER_MODULAR
                    configuration.hasCollection() -> TopBannerMode.BANNER_PRODUCT_CHOOSER
                    else -> TopBannerMode.BANNER
                }
            } else {
                TopBannerMode.NO_BANNER
            }
        }
    }
}
