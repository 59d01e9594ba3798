package app.analytics

import app.configurator.ConfiguratorController

/** The configurator's settings and its running controller. */
object ConfiguratorSettings {
    /** The app's controller of the running configurator, while one runs. */
    var current: Any? = null

    fun controller(): Any? = current

    fun features() = Features

    object Features {
        fun isEnabled(flag: FeatureFlag) = ConfiguratorController.instance().getBooleanPreference(flag)
    }
}
