package com.talrerel.quadenix.android.interfaces.controllers

/** The projects screen: its sort button, and its search panel shown again. */
interface AppProjectButtonListener {
    fun onSortButtonClicked()

    fun reloadSearch()

    /** Whether the screen shows again the state it had. */
    fun reloadOldState(): Boolean
}
