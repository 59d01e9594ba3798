package com.talrerel.sdk.common.tracking.selection

import android.content.Context
import app.analytics.Analytics
import app.analytics.AnalyticsApp.GeneralEventAction

/** Sends the position of a selected item to the analytics. */
object SelectionTracker {
    fun select(context: Context, position: Int) {
        Analytics.sendBasicEvent(GeneralEventAction.ITEM_SELECTED, position.toString())
    }
}
