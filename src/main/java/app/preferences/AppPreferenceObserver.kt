/*
 * Declares a class that implements PreferenceObserver and adds no members of its own.
 */
package app.preferences

import sdk.observer.base.PreferenceObserver

class AppPreferenceObserver : PreferenceObserver
