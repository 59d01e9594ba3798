package com.talrerel.quadenix.android.util.views

import android.content.Context
import android.os.Bundle
import android.view.View

/**
 * The views of a fragment, looked up from its root.
 */
open class FragmentViewContent(val root: View) {
    val context: Context
        get() = root.context

    fun findView(id: Int): View = root.findViewById(id) ?: throw IllegalArgumentException("No view " + root.resources.getResourceEntryName(id))

    /** Binds the views, with the state saved before when there is one. */
    open fun bindViews(savedState: Bundle?) {}
}
