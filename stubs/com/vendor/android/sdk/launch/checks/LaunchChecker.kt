/*
 * Stand-in for the configurator SDK's launch check (the SDK can't be had): the configurator opens
 * from a running activity on a device with OpenGL ES 2 or newer. When the activity is not yet
 * resumed, the launch is run once it is.
 */
package com.vendor.android.sdk.launch.checks

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner

object LaunchChecker {
    private const val GLES_2 = 0x20000

    /** Whether the launch may run now; false when it is refused, or left to run later. */
    fun canLaunch(activity: Activity, launch: () -> Unit): Boolean {
        if (activity.isFinishing || activity.isDestroyed) return false
        val glVersion = (activity.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager)
            .deviceConfigurationInfo.reqGlEsVersion
        if (glVersion != 0 && glVersion < GLES_2) return false
        val lifecycle = (activity as? LifecycleOwner)?.lifecycle ?: return true
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) return true
        lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onResume(owner: LifecycleOwner) {
                lifecycle.removeObserver(this)
                launch()
            }
        })
        return false
    }
}
