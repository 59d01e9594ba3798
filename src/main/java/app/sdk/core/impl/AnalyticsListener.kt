/*
 * Implements the AnalyticsApp callbacks as no-ops, so events, user ID changes and user properties
 * are ignored unless a subclass overrides them.
 */
package app.sdk.core.impl

import app.analytics.AnalyticsApp
import app.analytics.AnalyticsApp.FirebaseEventData
import com.google.common.base.Optional

open class AnalyticsListener : AnalyticsApp {
    override fun sendEvent(eventData: FirebaseEventData) {}
    override fun onUserIdChanged(userId: Optional<String>) {}
    override fun setUserProperty(name: String, value: String) {}
}
