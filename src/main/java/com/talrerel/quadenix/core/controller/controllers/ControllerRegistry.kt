package com.talrerel.quadenix.core.controller.controllers

import android.os.Bundle
import app.controllers.catalog.HomeControllerImpl
import com.talrerel.quadenix.android.activities.BaseActivity
import com.talrerel.quadenix.android.interfaces.controllers.ControllerBase
import com.talrerel.quadenix.android.interfaces.controllers.ControllerBase.CatalogVisualization

/**
 * The controllers of an activity, one per key, created when first asked for; each gets back the
 * state it saved before the activity was created again.
 */
class ControllerRegistry(private val activity: BaseActivity, private val savedState: Bundle?) {
    private val controllers = LinkedHashMap<ControllerBase.ControllerInstanceKey, BaseControllerImpl>()

    fun get(key: ControllerBase.ControllerInstanceKey): ControllerBase = controllers.getOrPut(key) {
        create(key).also {
            it.attachTo(activity)
            it.onRetrieveInstanceState(savedState?.getBundle(key.name()))
        }
    }

    private fun create(key: ControllerBase.ControllerInstanceKey): BaseControllerImpl = when (key) {
        CatalogVisualization.HOME -> HomeControllerImpl(key)
        else -> throw IllegalArgumentException("No controller for $key")
    }

    fun save(outState: Bundle) {
        for ((key, controller) in controllers) {
            outState.putBundle(key.name(), Bundle().also { controller.onSaveInstanceState(it) })
        }
    }
}
