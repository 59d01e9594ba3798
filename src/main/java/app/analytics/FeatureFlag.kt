package app.analytics

import app.settings.AppSettings

/** A setting the configurator's features depend on. */
typealias FeatureFlag = AppSettings.Flag
