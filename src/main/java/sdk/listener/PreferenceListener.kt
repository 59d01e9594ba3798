package sdk.listener

/**
 * Hook told of preference changes.
 */
interface PreferenceListener
