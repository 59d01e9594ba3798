package com.talrerel.quadenix.android.activities.fragments

import android.os.Bundle
import android.view.View
import androidx.annotation.LayoutRes
import androidx.fragment.app.Fragment
import app.analytics.AppHolder
import com.talrerel.quadenix.android.activities.BaseActivity
import com.talrerel.quadenix.android.interfaces.controllers.ControllerBase
import com.talrerel.quadenix.android.util.views.FragmentViewContent
import com.talrerel.quadenix.core.controller.controllers.ControllerRegistry

/**
 * Base of the app's fragments: inflates the layout, keeps its views in a [FragmentViewContent]
 * while they exist, and reaches the activity's controllers.
 */
abstract class BaseFragment<V : FragmentViewContent>(@LayoutRes layoutId: Int) : Fragment(layoutId) {

    /** Where a screen shows: in its own place or in the drawer. */
    enum class DisplayMode { NORMAL, DRAWER }

    private var views: V? = null

    /** Binds the views of the inflated layout. */
    protected abstract fun createViewInternal(root: View): V

    /** Called once the views are bound. */
    protected open fun initView(views: V, savedState: Bundle?) {}

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val content = createViewInternal(view)
        content.bindViews(savedInstanceState)
        views = content
        initView(content, savedInstanceState)
    }

    override fun onDestroyView() {
        views = null
        super.onDestroyView()
    }

    /** Runs the action on the views, when they exist. */
    fun withViews(action: (V) -> Unit) {
        views?.let(action)
    }

    fun controllers(): ControllerRegistry = (requireActivity() as BaseActivity).controllers

    fun crashReporter() = AppHolder.app.crashReporter

    /** The display mode written in the arguments, NORMAL when none is. */
    fun displayMode() = arguments?.getSerializable(DISPLAY_MODE) as? DisplayMode ?: DisplayMode.NORMAL

    /** The key of the controller written in the arguments. */
    fun targetController() = arguments?.getSerializable(TARGET_CONTROLLER) as? ControllerBase.ControllerInstanceKey

    companion object {
        private const val DISPLAY_MODE = "DISPLAY_MODE"
        private const val TARGET_CONTROLLER = "TARGET_CONTROLLER"

        /** Writes a fragment's display mode and the key of its controller. */
        fun fillArguments(arguments: Bundle, mode: DisplayMode, key: ControllerBase.ControllerInstanceKey?): Bundle {
            arguments.putSerializable(DISPLAY_MODE, mode)
            arguments.putSerializable(TARGET_CONTROLLER, key)
            return arguments
        }
    }
}
