package com.talrerel.quadenix.android.interfaces.controllers.datasheet

/** Told when the datasheet's furniture is loaded. */
interface DatasheetBaseListener {
    fun onDatasheetReady()
}
