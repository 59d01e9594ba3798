/*
 * Represents one accessory-chooser item in a banner, either tied to a targeted accessory or with
 * no target. Equality, ordering and hashing depend only on targetedAccessory, compared through
 * ObjectHelper. The name, photo and title accessors each fall back to a default when there is no
 * target or when parts of the target's data are missing.
 */
package com.talrerel.quadenix.core.model.objects.runtime.views.configuration

import com.google.common.base.Optional
import com.talrerel.quadenix.core.model.configuration.ModelConfiguration
import com.talrerel.quadenix.core.model.objects.runtime.Configuration
import com.talrerel.quadenix.core.model.objects.runtime.views.configuration.generic.ConfigurationViewItem
import com.talrerel.quadenix.core.model.objects.runtime.views.configuration.generic.ConfigurationViewType
import com.talrerel.quadenix.core.model.objects.runtime.views.configuration.generic.TopBannerMode
import com.talrerel.quadenix.core.model.objects.server.Accessory
import com.talrerel.quadenix.core.model.objects.server.Photo

import com.talrerel.quadenix.core.tools.ObjectHelper

class ConfigurationViewAccessoryChooser internal constructor(
    usage: TopBannerMode,
    configuration: Configuration,
    val targetedAccessory: Accessory?
) : ConfigurationViewItem(ConfigurationViewType.ACCESSORY_CHOOSER, usage, configuration) {

    override fun compareToInternal(other: ConfigurationViewItem): Int {
        // The cast throws ClassCastException if other is not an accessory chooser, so this must
        // only be called with items of the same class.
        return ObjectHelper.compare(targetedAccessory, (other as ConfigurationViewAccessoryChooser).targetedAccessory)
    }

    override fun equalsInternal(other: ConfigurationViewItem): Boolean {
        val that = other as ConfigurationViewAccessoryChooser
        return ObjectHelper.equal(targetedAccessory, that.targetedAccessory)
    }

    fun hasPhoto(): Boolean {
        // With no targeted accessory this returns false rather than throwing.
        return targetedAccessory?.photo()?.isPresent ?: false
    }

    override fun hashCodeInternal(): Int {
        return ObjectHelper.hash(0, targetedAccessory)
    }

    fun name(usage: ConfigurationViewItem.Usage): String {
        return when (usage) {
            // Only RECAP is handled: it uses the accessory's name, then the configuration's
            // collection name, then an empty string; any other usage throws.
            ConfigurationViewItem.Usage.RECAP -> targetedAccessory?.name()
                ?: configuration.collection().orNull()?.name()
                ?: ""
            else -> throw IllegalArgumentException("Unsupported usage : $usage")
        }
    }

    fun photo(): Optional<Photo> {
        return targetedAccessory?.photo() ?: Optional.absent()
    }

    fun title(): String {
        // The title comes from the parent target's name when one exists and that name is non-null;
        // otherwise, including when there is no target, it is the configured banner title.
        return targetedAccessory?.let {
            val parentTarget = it.parentTarget()
            val targetName = if (parentTarget.isPresent) {
                // The parent accessory is looked up by the target location's parentId; if none is
                // found, null is passed on to name.
                val accessory = it.configuration().accessoryForInstanceId(it.relationship().location().parentId).orNull()
                parentTarget.get().name(this.configuration, accessory)
            } else {
                null
            }
            targetName ?: ModelConfiguration.bannerAccessoryChooserTitle
        } ?: ModelConfiguration.bannerAccessoryChooserTitle
    }
}
