package com.talrerel.quadenix.android.util.views

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.LayoutRes
import androidx.annotation.StringRes
import app.preferences.AppPreferences
import com.google.common.base.Optional
import com.talrerel.quadenix.android.optimumambiance.R

/**
 * Shows a screen's help over the activity's content, once: a tap removes it.
 */
object ShowcaseDisplayer {
    /**
     * Inflates the layout over content_frame with the text in its showcase_text, tagged with the
     * help key (BaseActivity.remove takes it away by that key), and clears the screen's help flag.
     * Nothing is shown when the activity has no content_frame or the help is shown already.
     */
    fun show(activity: Activity, @Suppress("UNUSED_PARAMETER") target: Optional<View>, @LayoutRes layout: Int, @StringRes text: Int, helpKey: String) {
        val frame = activity.findViewById<ViewGroup>(R.id.content_frame) ?: return
        if (frame.findViewWithTag<View>(helpKey) != null) return
        val showcase = LayoutInflater.from(activity).inflate(layout, frame, false)
        showcase.findViewById<TextView>(R.id.showcase_text)?.text = activity.getString(text)
        showcase.tag = helpKey
        showcase.setOnClickListener { (it.parent as? ViewGroup)?.removeView(it) }
        frame.addView(showcase)
        AppPreferences.clearScreenFlag(activity, helpKey)
    }
}
