/*
 * Turns barcodes read by the scanner into furniture opened in the configurator. load() fetches a
 * map from reference to furniture id on an io thread and stores it on the main thread; isReady
 * turns true once it is stored. onBarcodeDetected() moves to the UI thread, looks the code up in
 * that map, and loads a project from the matching id. Failures of either step show the crash
 * report's message.
 */
package com.talrerel.quadenix.android.activities.controllers

import com.google.common.base.Optional
import com.talrerel.quadenix.android.interfaces.controllers.BarcodesController
import com.talrerel.quadenix.android.interfaces.controllers.ControllerBase
import com.talrerel.quadenix.core.controller.controllers.BaseControllerImpl
import com.talrerel.quadenix.core.controller.reporting.CrashReport
import com.talrerel.quadenix.core.controller.utils.ConfiguratorNavigation
import com.talrerel.quadenix.core.controller.utils.SubscriptionHelper
import com.talrerel.quadenix.core.datalayer.DataLayer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import quadenix.core.controller.states.ProjectState

/**
 * The barcode screen's controller: a code read is the reference of a furniture of the catalogue,
 * which opens in the configurator. Codes read before the references are loaded, and codes of no
 * furniture, open nothing.
 */
class BarcodesControllerImpl(key: ControllerBase.ControllerInstanceKey) : BaseControllerImpl(key), BarcodesController, CatalogController {
    /**
     * Holds the reference load and every project load started from a code.
     */
    private val subscriptions = SubscriptionHelper()
    /**
     * Null until the first fetch succeeds, and still null after a failed one, so isReady stays
     * false.
     */
    private var furnitureIds: Map<String, Long>? = null

    override val isReady: Boolean
        get() = furnitureIds != null

    override fun load() {
        subscriptions.add("References") {
            DataLayer.furnitures().idsByReference().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe({ furnitureIds = it }, { context().showError(CrashReport.of(it).message) })
        }
    }

    override fun onBarcodeDetected(code: String) {
        // The map is written on the main thread, so each lookup runs there too.
        context().runOnUiThread {
            furnitureIds?.get(code)?.let { furnitureId ->
                ConfiguratorNavigation.loadProject(
                    subscriptions, furnitureId, Optional.absent(), ProjectState.LoadMode.CLEAN_LOAD_CONFIG,
                    Consumer { context().showError(CrashReport.of(it).message) }
                )
            }
        }
    }
}
