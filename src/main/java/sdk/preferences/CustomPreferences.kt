package sdk.preferences

/**
 * Preferences hook of the SDK, installed with the preferences store.
 */
interface CustomPreferences
