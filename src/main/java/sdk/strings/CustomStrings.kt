package sdk.strings

import androidx.annotation.StringRes

/**
 * Strings hook of the SDK: a text that replaces a string resource, or null to keep the resource.
 */
fun interface CustomStrings {
    fun text(@StringRes resId: Int): String?
}
