/*
 * Represents a chooser between two categories of one shade, showing the name and photo of the
 * category currently selected. Equality and hashing use only the first and second categories, not
 * the selected one or the shade, so two choosers that differ only in selection are equal. Ordering
 * is delegated to comparePartsAndCategories with the item's usage. The title is a single global
 * configuration value shared by every chooser.
 */
package com.talrerel.quadenix.core.model.objects.runtime.views.configuration

import com.google.common.base.Optional
import com.talrerel.quadenix.core.model.configuration.ModelConfiguration
import com.talrerel.quadenix.core.model.objects.runtime.Configuration
import com.talrerel.quadenix.core.model.objects.runtime.views.configuration.generic.ConfigurationViewItem
import com.talrerel.quadenix.core.model.objects.runtime.views.configuration.generic.ConfigurationViewType
import com.talrerel.quadenix.core.model.objects.runtime.views.configuration.generic.TopBannerMode
import com.talrerel.quadenix.core.model.objects.server.Photo
import com.talrerel.quadenix.core.model.objects.server.Shade
import com.talrerel.quadenix.core.model.objects.server.ShadeCategory
import com.talrerel.quadenix.core.tools.ObjectHelper

class ConfigurationViewCategoryChooser(
    usage: TopBannerMode,
    configuration: Configuration,
    internal val shade: Shade,
    private val firstCategory: ShadeCategory,
    private val secondCategory: ShadeCategory,
    /** Currently selected category, whose name and photo are shown. */
    private val selectedCategory: ShadeCategory
) : ConfigurationViewItem(ConfigurationViewType.SHADE_CATEGORY_CHOOSER, usage, configuration) {
    /**
     * True when the selected category's photo Optional holds a value.
     */
    fun hasPhoto(): Boolean = this.photo().isPresent

    override fun compareToInternal(other: ConfigurationViewItem): Int =
        comparePartsAndCategories(
            usage,
            this,
            other
        )

    override fun equalsInternal(other: ConfigurationViewItem): Boolean {
        val castedItem =
            other as ConfigurationViewCategoryChooser
        // The comparison is positional, so swapping the first and second categories makes two
        // items unequal.
        return ObjectHelper.equal(firstCategory, castedItem.firstCategory) && ObjectHelper.equal(secondCategory, castedItem.secondCategory)
    }

    fun firstCategory(): ShadeCategory = firstCategory

    /**
     * Hashes the first category, then the second, matching the fields compared in equalsInternal.
     */
    override fun hashCodeInternal(): Int = ObjectHelper.hash(
        ObjectHelper.hash(
            0,
            firstCategory
        ),
        secondCategory
    )

    fun name(): String = selectedCategory.name()

    fun photo(): Optional<Photo> = selectedCategory.photo()

    fun secondCategory(): ShadeCategory = secondCategory

    fun selectedCategory(): ShadeCategory = selectedCategory

    /**
     * Every chooser gets the same title, whatever its categories.
     */
    fun title(): String = ModelConfiguration.bannerChooserTitle

}
