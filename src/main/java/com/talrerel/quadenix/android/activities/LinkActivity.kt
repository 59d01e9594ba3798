package com.talrerel.quadenix.android.activities

import android.app.Activity
import android.content.Intent

/**
 * The links into the app (a web address of the app's, opened from another app): the screen a link
 * opened hands it on to the screen it starts.
 */
object LinkActivity {
    /** Puts the link that opened the activity, if any, on the intent. */
    fun forwardLink(activity: Activity, intent: Intent) {
        activity.intent?.data?.let { intent.data = it }
    }
}
