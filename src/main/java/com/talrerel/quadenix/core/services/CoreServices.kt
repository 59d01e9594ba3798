package com.talrerel.quadenix.core.services

import com.talrerel.quadenix.core.model.objects.server.Shade
import com.talrerel.quadenix.core.model.objects.server.ShadeCategory

/** The core's shared services. */
class CoreServices private constructor() {
    private val shadeSelector = ShadeSelector()

    fun shadeSelector() = shadeSelector

    /** The shade shown for each shade category of the banner's category choosers, by category id. */
    class ShadeSelector {
        private val shades = HashMap<Long, Shade>()

        fun selectShade(category: ShadeCategory, shade: Shade) {
            shades[category.id()] = shade
        }

        fun selectedShade(category: ShadeCategory): Shade? = shades[category.id()]
    }

    companion object {
        @JvmStatic
        val instance = CoreServices()
    }
}
