package sdk.validation

/**
 * Hook validating preference values.
 */
interface PreferenceValidator
