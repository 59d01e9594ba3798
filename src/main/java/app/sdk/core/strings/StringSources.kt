package app.sdk.core.strings

import sdk.strings.CustomStrings
import sdk.strings.StringsHolder

/**
 * The custom strings source in use: the one the Sdk installed.
 */
object StringSources {
    val current: CustomStrings?
        get() = StringsHolder.customStrings
}
