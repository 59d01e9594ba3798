package sdk.ui.messages

/**
 * Messages hook of the SDK.
 */
interface CustomMessages
