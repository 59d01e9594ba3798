package com.talrerel.quadenix.android.util

/** How the app is opened, from where, and where the opening leads. */
object AppOpeningManager {
    enum class OpeningType { CATEGORY_OPENING, DATASHEET_OPENING, FURNITURE_OPENING, HOME_OPENING, NOT_RECOGNIZED }

    enum class Destination { CONFIGURATOR, DEEP_LINK_NO_PERMISSION, DEEP_LINK_WITH_PERMISSION, HOME }

    enum class OpeningSource { APP_START, DEEP_LINK }
}
