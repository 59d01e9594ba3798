package sdk.observer.base

/**
 * Hook observing the preferences.
 */
interface PreferenceObserver
