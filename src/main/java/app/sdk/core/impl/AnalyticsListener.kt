package app.sdk.core.impl

import app.analytics.Analytics
import com.google.common.base.Optional

/**
 * Empty implementation of every Analytics callback, so subclasses override only what they handle.
 */
open class AnalyticsListener : Analytics {
    override fun onEvent(eventData: Analytics.Event) {}
    override fun onUserIdChanged(userId: Optional<String>) {}
    override fun onUserProperty(name: String, value: String) {}
}
