package sdk.strings

/**
 * Keeps the strings hook the Sdk was created with.
 */
object StringsHolder {
    var customStrings: CustomStrings? = null
}
