/*
 * Stand-in for the configurator SDK's controller of its activity (the SDK can't be had): whether the
 * configuration shown is loaded, the AR loading panel, and the dialogs the app asks for.
 */
package com.vendor.suite.android.activities.controllers

import com.google.common.base.Optional
import com.talrerel.quadenix.android.activities.BaseActivity
import com.vendor.suite.android.activities.ConfiguratorActivity
import com.vendor.suite.android.activities.ar.loading.ArLoading
import com.vendor.suite.core.controller.controllers.configurator.managers.Dialogs
import com.vendor.suite.core.tools.interfaces.Action0
import io.reactivex.subjects.PublishSubject

class AppConfiguratorControllerImpl(private val activity: ConfiguratorActivity) {
    private var ready = false
    val arLoading = ArLoading(activity)
    val dialogRequests: PublishSubject<DialogAction> = PublishSubject.create()

    fun isReady() = ready

    internal fun setReady() {
        ready = true
    }

    fun baseActivity(): BaseActivity = activity

    /** A change of the dialogs shown, run on the activity. */
    interface DialogAction {
        fun run(activity: ConfiguratorActivity)
    }
}

class ShowDialogAction(
    private val configurator: AppConfiguratorControllerImpl,
    private val type: Dialogs.DialogType,
    private val information: Optional<Action0>
) : AppConfiguratorControllerImpl.DialogAction {
    override fun run(activity: ConfiguratorActivity) = activity.showDialog(type, information)
}

class HideDialogAction(private val configurator: AppConfiguratorControllerImpl, private val type: Dialogs.DialogType) :
    AppConfiguratorControllerImpl.DialogAction {
    override fun run(activity: ConfiguratorActivity) = activity.hideDialog(type)
}
