package com.talrerel.quadenix.android.util.camera

import com.google.android.gms.vision.MultiProcessor
import com.google.android.gms.vision.Tracker
import com.google.android.gms.vision.barcode.Barcode
import com.talrerel.quadenix.android.interfaces.controllers.BarcodesController

/** Tracks each barcode the detector finds: a new one goes to the controller, while there is one. */
class BarcodeTrackerFactory : MultiProcessor.Factory<Barcode> {
    @Volatile
    private var controller: BarcodesController? = null

    fun setController(controller: BarcodesController?) {
        this.controller = controller
    }

    override fun create(barcode: Barcode): Tracker<Barcode> = object : Tracker<Barcode>() {
        override fun onNewItem(id: Int, item: Barcode) {
            controller?.onBarcodeDetected(item.rawValue)
        }
    }
}
