package com.talrerel.quadenix.core.data

import com.talrerel.quadenix.core.datalayer.cached.DressingData

/** The core's data and settings. */
object CoreModule {
    private val dressings = DressingData()

    fun dataLayer() = dressings

    fun settings() = Settings

    object Settings {
        fun configurator() = Configurator

        object Configurator {
            /** Whether a shade chooser opens on the category of the shade chosen, else the furniture's default one. */
            const val enableDefaultShadeCategory = true
        }
    }
}
