package com.talrerel.quadenix.android.activities.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import app.analytics.AppHolder
import com.talrerel.quadenix.android.activities.BaseActivity
import com.talrerel.quadenix.android.activities.navigation.NavigationAction
import com.talrerel.quadenix.android.interfaces.controllers.ControllerBase
import com.talrerel.quadenix.android.util.recycler.RecyclerHelper
import com.talrerel.quadenix.android.util.views.FragmentViewContent
import com.talrerel.quadenix.core.controller.application.ControllerApp
import com.talrerel.quadenix.core.controller.controllers.ControllerRegistry
import com.talrerel.quadenix.core.controller.utils.SubscriptionHelper

/**
 * Base of the app's fragments: inflates the layout, keeps its views in a [FragmentViewContent]
 * while they exist, and reaches the activity's controllers.
 */
abstract class BaseFragment<V : FragmentViewContent>(@LayoutRes layoutId: Int = 0) : Fragment(layoutId) {

    /** Where a screen shows: in its own place or in the drawer. */
    enum class DisplayMode { NORMAL, DRAWER }

    private var views: V? = null
    private val subscriptions = SubscriptionHelper()

    /** Binds the views of the inflated layout. */
    protected abstract fun createViewInternal(root: View): V

    /** Called once the views are bound. */
    protected open fun initView(views: V, savedState: Bundle?) {}

    /** Binds the views of a layout inflated by the fragment itself, before onCreateView returns. */
    fun bindViewContent(root: View, savedState: Bundle?) {
        val content = createViewInternal(root)
        content.bindViews(savedState)
        views = content
    }

    /** Inflates the layout and binds its views, for a fragment that inflates its own. */
    fun inflateView(inflater: LayoutInflater, container: ViewGroup?, savedState: Bundle?, @LayoutRes layoutId: Int): View =
        inflater.inflate(layoutId, container, false).also { bindViewContent(it, savedState) }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (views == null) bindViewContent(view, savedInstanceState)
        initView(views!!, savedInstanceState)
    }

    override fun onResume() {
        super.onResume()
        if (autostartHelp()) displayAutomaticHelp()
    }

    override fun onDestroyView() {
        subscriptions.clear()
        views?.free()
        views = null
        super.onDestroyView()
    }

    /** Runs the action on the views, when they exist. */
    fun withViews(action: V.() -> Unit) {
        views?.action()
    }

    /** Runs the action on the views, when they exist. */
    fun withViewContent(action: (V) -> Unit) = withViews(action)

    /** The action's result on the views, or the other one's when there are none. */
    fun <R> withViewsOrElse(orElse: () -> R, action: V.() -> R): R = views?.action() ?: orElse()

    /** Runs the action on the views once they are laid out. */
    fun runAfterLayout(action: V.() -> Unit) {
        views?.root?.post { withViews(action) }
    }

    /** Runs a fragment transaction's action, unless the state is already saved. */
    fun runAction(action: () -> Unit) {
        if (!isStateSaved) action()
    }

    /** Runs the changes of the fragments inside this one as one transaction, unless the state is already saved. */
    fun updateChildFragments(changes: FragmentTransaction.() -> Unit) = runAction {
        childFragmentManager.beginTransaction().apply(changes).commit()
    }

    /** Runs the action on the views after the delay, in ms, if they still exist then. */
    fun runDelayed(delay: Int, action: () -> Unit) {
        views?.root?.postDelayed({ if (views != null) action() }, delay.toLong())
    }

    fun controllers(): ControllerRegistry = (requireActivity() as BaseActivity).controllers

    fun crashReporter() = AppHolder.app.crashReporter

    /** The subscriptions of the views, disposed with them. */
    fun subscriptionManager() = subscriptions

    /** The display mode written in the arguments, NORMAL when none is. */
    fun displayMode() = arguments?.getSerializable(DISPLAY_MODE) as? DisplayMode ?: DisplayMode.NORMAL

    /** The key of the controller written in the arguments. */
    fun targetController() = arguments?.getSerializable(TARGET_CONTROLLER) as? ControllerBase.CatalogVisualization

    /** A fragment inside another shows its title there; the activity's toolbar shows the others'. */
    val isFragmentTitleDisplayed: Boolean
        get() = parentFragment != null

    /** Shows the title in the toolbar, for a fragment whose title goes there. */
    fun displayTitle(title: CharSequence) {
        if (!isFragmentTitleDisplayed) activity?.title = title
    }

    /** The toolbar's navigation icon: the drawer, or back. */
    fun performAction(action: NavigationAction) {
        if (isFragmentTitleDisplayed) return
        (activity as? BaseActivity)?.setNavigationIcon(
            if (action == NavigationAction.DRAWER) BaseActivity.NavigationIcon.DRAWER else BaseActivity.NavigationIcon.BACK
        )
    }

    /** Starts loading the content of a recycler just set up. */
    fun setupRecycler(helper: RecyclerHelper.GridHelper) {
        refreshContent()
    }

    /** Reloads what the refreshables concern; none means all. */
    open fun refreshContent(vararg refreshables: ControllerApp.Refreshable) {}

    /** Shows the help of the screen the first time it is displayed. */
    open fun displayAutomaticHelp() {}

    /** Whether the help shows when the screen resumes; else the screen shows it itself. */
    open fun autostartHelp() = true

    /** Shows the help under this key; false when there is none. */
    open fun openHelp(key: Any): Boolean = false

    /** Whether the screen has a footer under its content. */
    open fun isFooterAvailable() = false

    /** True when the fragment took the back press. */
    open fun onBackPressed(): Boolean = false

    /** True when the fragment, shown in the drawer, took the back press. */
    open fun onBackPressedInDrawer(): Boolean = false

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
