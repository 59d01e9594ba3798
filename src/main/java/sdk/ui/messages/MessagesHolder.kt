package sdk.ui.messages

/**
 * Keeps the messages hook the Sdk was created with.
 */
object MessagesHolder {
    var customMessages: CustomMessages? = null
}
