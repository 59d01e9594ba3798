package stubs.analytics

import android.util.Log
import app.analytics.AnalyticsApp.FirebaseEventData
import app.sdk.core.impl.AnalyticsListener
import com.google.common.base.Optional

/**
 * Stand-in for the analytics service (Firebase Analytics is not served): writes each event, user id
 * and user property to the log under the tag "Analytics".
 */
class LogcatAnalytics : AnalyticsListener() {
    override fun sendEvent(eventData: FirebaseEventData) {
        Log.i(TAG, eventData.toString())
    }

    override fun onUserIdChanged(userId: Optional<String>) {
        Log.i(TAG, "user id ${userId.orNull()}")
    }

    override fun setUserProperty(name: String, value: String) {
        Log.i(TAG, "user property $name=$value")
    }

    private companion object {
        const val TAG = "Analytics"
    }
}
