package com.talrerel.quadenix.core.model.objects.runtime.views.configuration

import com.google.common.base.Optional
import com.talrerel.quadenix.core.model.configuration.ModelConfiguration
import com.talrerel.quadenix.core.model.objects.runtime.Configuration
import com.talrerel.quadenix.core.model.objects.runtime.views.configuration.generic.ConfigurationViewItem
import com.talrerel.quadenix.core.model.objects.runtime.views.configuration.generic.ConfigurationViewType
import com.talrerel.quadenix.core.model.objects.runtime.views.configuration.generic.TopBannerMode

class ConfigurationViewProductChooser(
    usage: TopBannerMode,
    configuration: Configuration
) : ConfigurationViewItem(ConfigurationViewType.PRODUCT_CHOOSER, usage, configuration) {
    /**
     * Every product chooser item hashes alike, equals any other and sorts level with it, so the
     * configuration never tells two of them apart here.
     */
    override fun hashCodeInternal(): Int = 0

    override fun equalsInternal(other: ConfigurationViewItem): Boolean = true

    override fun compareToInternal(other: ConfigurationViewItem): Int = 0

    /**
     * Checks if the configuration has a schematic photo.
     */
    fun hasPhoto(): Boolean = photo().isPresent

    /**
     * Gets the configuration name; only the recap usage is supported.
     */
    fun name(usage: Usage): String {
        // Only RECAP is accepted; any other usage throws IllegalArgumentException.
        return when (usage) {
            Usage.RECAP -> configuration.name()
            else -> throw IllegalArgumentException("Unsupported usage : $usage")
        }
    }

    /**
     * Gets the schematic photo of the configuration.
     */
    fun photo(): Optional<String> = configuration.schematicPhoto()

    /**
     * Gets the title to display in the top banner.
     */
    fun title(): String = ModelConfiguration.bannerProductChooserTitle
}
