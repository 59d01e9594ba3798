package com.talrerel.quadenix.android.util.views

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Bundle
import android.view.View
import androidx.annotation.IdRes
import androidx.annotation.StringRes
import com.talrerel.quadenix.android.optimumambiance.R

/**
 * The views of a fragment, looked up from its root.
 */
open class FragmentViewContent(val root: View) {
    val context: Context
        get() = root.context

    val resources: Resources
        get() = root.resources

    val isLandscape: Boolean
        get() = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE

    val isTablet: Boolean
        get() = resources.configuration.smallestScreenWidthDp >= 600

    /** Whether the screen is wide enough for the buttons' labels beside their icons. */
    val hasText: Boolean
        get() = resources.getBoolean(R.bool.buttons_with_text)

    fun getString(@StringRes id: Int): String = resources.getString(id)

    fun findView(id: Int): View = root.findViewById(id) ?: throw IllegalArgumentException("No view " + root.resources.getResourceEntryName(id))

    /** The view with this id under the root, or null when there is none. */
    fun <T : View> findViewById(@IdRes id: Int): T? = root.findViewById(id)

    /** Binds the views, with the state saved before when there is one. */
    open fun bindViews(savedState: Bundle?) {}

    /** Lets go of what the views hold, when they are destroyed. */
    open fun free() {}
}
