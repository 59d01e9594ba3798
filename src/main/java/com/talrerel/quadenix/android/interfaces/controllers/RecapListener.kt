package com.talrerel.quadenix.android.interfaces.controllers

/**
 * A screen of the recap, told when its content or its selection changes.
 */
interface RecapListener {
    /** The selection changed: of the configurations when global, else inside the one shown. */
    fun selectionStateChanged(globalSelectionChanged: Boolean)

    fun requestTotalPriceUpdate()

    fun requestViewUpdate()

    /** The sender the recap's selection is sent with. */
    fun linkedSender(): SenderController?
}
