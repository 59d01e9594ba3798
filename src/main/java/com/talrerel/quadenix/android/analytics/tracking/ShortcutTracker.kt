package com.talrerel.quadenix.android.analytics.tracking

import app.analytics.Analytics
import app.analytics.AnalyticsApp.GeneralEventAction
import com.talrerel.quadenix.core.model.objects.server.HomePageShortcut

/** Sends the use of a home shortcut to the analytics. */
object ShortcutTracker {
    fun track(shortcut: HomePageShortcut) {
        Analytics.sendBasicEvent(GeneralEventAction.HOME_SHORTCUT, shortcut.type().name)
    }
}
