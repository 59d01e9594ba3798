/*
 * Declares a class that implements PreferenceListener and adds no members of its own.
 */
package app.preferences

import sdk.listener.PreferenceListener

class AppPreferenceListener : PreferenceListener
