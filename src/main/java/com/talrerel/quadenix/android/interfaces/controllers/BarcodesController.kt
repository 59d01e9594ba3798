package com.talrerel.quadenix.android.interfaces.controllers

/** The barcode screen's controller: the codes read open their furniture. */
interface BarcodesController : ControllerBase {
    /** Whether the codes can be looked up yet. */
    val isReady: Boolean

    /** A code the detector read, on the detector's thread. */
    fun onBarcodeDetected(code: String)
}
