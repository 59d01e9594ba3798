/*
 * Sets the text of a root view that must be a TextView, and shows or hides it through ViewAnimator
 * with ALPHA_IN or ALPHA_OUT, either animated or with the INSTANT animation type.
 */
package com.talrerel.quadenix.android.activities.fragments.visualization

import android.view.View
import android.widget.TextView
import app.glide.request.AnimationStyle
import app.glide.request.AnimationType
import app.glide.request.ViewAnimator
import com.talrerel.quadenix.android.util.views.FragmentViewContent

/** The title of a configurator tool, shown or hidden, animated or at once. */
class VisualizationToolTitleView(root: View) : FragmentViewContent(root) {
    /**
     * Cast on each read, so a root that is not a TextView throws ClassCastException at first use.
     */
    private val title: TextView
        get() = root as TextView

    fun setTitle(title: String?, animate: Boolean) {
        this.title.text = title
        if (animate) ViewAnimator.of(root, AnimationStyle.ALPHA_IN).start()
    }

    fun setVisible(visible: Boolean, animate: Boolean) = ViewAnimator.of(root, if (visible) AnimationStyle.ALPHA_IN else AnimationStyle.ALPHA_OUT).run {
        if (!animate) animationType = AnimationType.INSTANT
        start()
    }
}
