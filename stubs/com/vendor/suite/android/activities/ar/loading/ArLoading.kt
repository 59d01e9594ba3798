/*
 * Stand-in for the configurator SDK's AR loading panel (the SDK can't be had): shown while the AR
 * mode starts, with a box that closes it by itself once loaded; else its completion task closes it.
 */
package com.vendor.suite.android.activities.ar.loading

import android.app.Activity
import android.view.View
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView

class ArLoading(activity: Activity) {
    val views = Views(activity)

    class Views(activity: Activity) {
        var autoCloseCheckBox: CheckBox? = CheckBox(activity).apply {
            text = "Close when loaded"
            isChecked = true
        }
        var container: View? = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            visibility = View.GONE
            addView(TextView(activity).apply { text = "Preparing augmented reality" })
            addView(autoCloseCheckBox)
        }
    }
}

/** Ends the AR loading: the panel closes. */
class ArLoadingCompletionTask(private val arLoading: ArLoading) : Runnable {
    override fun run() {
        arLoading.views.container?.visibility = View.GONE
    }
}
