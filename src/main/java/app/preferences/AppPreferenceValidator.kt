/*
 * Declares a class that implements PreferenceValidator and adds no members of its own.
 */
package app.preferences

import sdk.validation.PreferenceValidator

class AppPreferenceValidator : PreferenceValidator
