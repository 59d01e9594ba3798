package com.talrerel.quadenix.core.controller.application

/**
 * What the analytics track.
 */
object Tracking {
    /** The screens whose display time is sent (see Analytics.startScreen). */
    enum class Screen { DATASHEET }
}
