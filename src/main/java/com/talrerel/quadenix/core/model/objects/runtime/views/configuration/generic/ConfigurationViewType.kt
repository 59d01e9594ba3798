/*
 * Gives each view item type a rank per banner mode, which ConfigurationViewItem.compareTo uses as
 * its first sort key.
 */
package com.talrerel.quadenix.core.model.objects.runtime.views.configuration.generic

import com.talrerel.quadenix.core.model.configuration.ModelConfiguration

enum class ConfigurationViewType(
    classicSort: Int,
    accessoriesFirst: Int = classicSort,
    bannerSort: Int
) {
    FURNITURE(0, bannerSort = -1),
    ACCESSORY_CHOOSER(1, bannerSort = 0),
    PRODUCT_CHOOSER(2, bannerSort = 0),
    SHADE_HEADER(FIRST_HEADER, SECOND_HEADER, -1),
    SHADE(FIRST_ITEMS, SECOND_ITEMS, 1),
    SHADE_CATEGORY_CHOOSER(5, bannerSort = 1),
    ACCESSORY_HEADER(SECOND_HEADER, FIRST_HEADER, -1),
    ACCESSORY(SECOND_ITEMS, FIRST_ITEMS, 1);

    private val sorting = mutableMapOf<TopBannerMode, Int>()

    /**
     * The map is filled once per constant when the enum initialises, so the accessories-first flag
     * is read only then. sortOrder throws NullPointerException for any mode not put here.
     */
    init {
        sorting[TopBannerMode.NO_BANNER] =
            if (ModelConfiguration.displayAccessoriesBeforeShadesInRecap) accessoriesFirst else classicSort
        sorting[TopBannerMode.BANNER] = bannerSort
        sorting[TopBannerMode.BANNER_MODULAR] = bannerSort
        sorting[TopBannerMode.BANNER_PRODUCT_CHOOSER] = bannerSort
    }

    fun sortOrder(mode: TopBannerMode) = sorting[mode]!!
}

/**
 * Each header ranks one below its items. Shades take 3–4 before the chooser at 5 and accessories
 * at 6–7, and accessories-first swaps the two groups around the chooser.
 */
internal const val FIRST_HEADER: Int = 3

internal const val FIRST_ITEMS: Int = 4

internal const val SECOND_HEADER: Int = 6

internal const val SECOND_ITEMS: Int = 7
