package com.talrerel.quadenix.core.controller.controllers

import android.os.Bundle
import androidx.annotation.BoolRes
import com.talrerel.quadenix.android.activities.BaseActivity
import com.talrerel.quadenix.android.activities.fragments.BaseFragment
import com.talrerel.quadenix.android.interfaces.controllers.ControllerBase

/**
 * Base of the controllers: their key, the activity they work for, whether they are attached and
 * in which mode, saved and restored with the activity.
 */
open class BaseControllerImpl(val instanceKey: ControllerBase.ControllerInstanceKey) : ControllerBase {
    /** A controller kept outside the registry (the recap) has no key of its own. */
    constructor() : this(NoKey)

    private object NoKey : ControllerBase.ControllerInstanceKey {
        override fun name() = "NO_KEY"
    }

    private var host: BaseActivity? = null

    var attached = false

    var mode = BaseFragment.DisplayMode.NORMAL
        private set

    /** Set by the registry when the activity is created again. */
    fun attachTo(activity: BaseActivity) {
        host = activity
    }

    override fun context(): BaseActivity = host ?: throw IllegalStateException("Controller $instanceKey has no activity")

    fun setMode(mode: BaseFragment.DisplayMode) {
        this.mode = mode
    }

    /** A key of this controller's saved state, apart from the other controllers'. */
    fun bindingKey(name: String) = instanceKey.name() + "_" + name

    /** Whether the controller has what its work needs; until then the work waits, or is dropped. */
    open val isReady: Boolean
        get() = true

    fun isFeatureEnabled(@BoolRes feature: Int) = context().resources.getBoolean(feature)

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putBoolean(bindingKey("ATTACHED"), attached)
        outState.putSerializable(bindingKey("MODE"), mode)
    }

    override fun onRetrieveInstanceState(savedState: Bundle?) {
        if (null != savedState) {
            attached = savedState.getBoolean(bindingKey("ATTACHED"))
            mode = savedState.getSerializable(bindingKey("MODE")) as? BaseFragment.DisplayMode ?: mode
        }
    }
}
