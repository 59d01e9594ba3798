/*
 * Controls the home screen's primary and secondary button panels and the dim overlay behind them.
 * Its views are found in the root on first use. One navigation state records which panel is open.
 * saveState writes that state to a Bundle and bindViews reads it back, so an open panel reappears
 * after recreation. The show methods slide a panel in and fade the dim in.
 * hidePrimaryAndSecondaryViews slides out whichever panel is open, fades the dim out and resets
 * the state.
 */
package app.home.buttons

import android.os.Bundle
import android.view.View
import com.talrerel.quadenix.android.optimumambiance.R
import app.glide.request.AnimationStyle
import app.glide.request.AnimationType
import app.glide.request.ViewAnimator
import com.talrerel.quadenix.android.util.views.FragmentViewContent
import com.talrerel.quadenix.android.util.views.TalrerelButton

class HomeFragmentViewButtons(root: View) : FragmentViewContent(root) {
    val dim: View by lazy { findView(R.id.fragment_home_dim) }
    /**
     * This is the parent of the primary button, and the cast needs that parent to be a View.
     */
    val container: View by lazy { primaryButton.parent as View }
    val primaryView: View by lazy { findView(R.id.fragment_home_primary_container) }
    val primaryButton: TalrerelButton by lazy { findView(R.id.fragment_home_primary_button) as TalrerelButton }
    val secondaryView: View by lazy { findView(R.id.fragment_home_secondary_container) }
    val secondaryButton: TalrerelButton by lazy { findView(R.id.fragment_home_secondary_button) as TalrerelButton }

    /**
     * Each show method sets this value, and hidePrimaryAndSecondaryViews puts it back to
     * DEFAULT_STATE. Because each show call overwrites it, only the last panel shown counts as
     * open.
     */
    private var currentNavigationState = HomeFragmentState.DEFAULT_STATE

    enum class HomeFragmentState {
        DEFAULT_STATE,
        DISPLAY_PRIMARY,
        DISPLAY_SECONDARY
    }

    // Restores the navigation state saved with the instance state
    override fun bindViews(savedState: Bundle?) {
        if (savedState != null) {
            // A bundle without this key restores the default state.
            this.currentNavigationState = savedState.getSerializable("HOME_FRAGMENT_NAVIGATION_STATE_TAG") as? HomeFragmentState ?: HomeFragmentState.DEFAULT_STATE
        } else {
            this.currentNavigationState = HomeFragmentState.DEFAULT_STATE
        }
        // Restoring uses INSTANT, so the panel is already open without any animation. Example: a
        // saved DISPLAY_SECONDARY calls showSecondaryView, which also brings in the dim and sets
        // the same state again.
        when (currentNavigationState) {
            HomeFragmentState.DISPLAY_PRIMARY -> showPrimaryView(AnimationType.INSTANT)
            HomeFragmentState.DISPLAY_SECONDARY -> showSecondaryView(AnimationType.INSTANT)
            HomeFragmentState.DEFAULT_STATE -> {}
        }
    }

    /** Saves the open panel, which [bindViews] restores. */
    fun saveState(outState: Bundle) {
        outState.putSerializable("HOME_FRAGMENT_NAVIGATION_STATE_TAG", currentNavigationState)
    }

    private fun hidePrimaryView(animationType: AnimationType) {
        val animator = ViewAnimator.of(this.primaryView, AnimationStyle.TO_THE_BOTTOM)
        animator.animationType = animationType
        animator.start()

        // The arrow-top icon marks a closed panel. showPrimaryView puts the arrow-bottom icon in
        // the same drawable slot.
        primaryButton.setDrawables(0, 0, R.drawable.ic_action_arrow_top, 0)
    }

    private fun hideSecondaryView(animationType: AnimationType) {
        val animator = ViewAnimator.of(this.secondaryView, AnimationStyle.TO_THE_BOTTOM)
        animator.animationType = animationType
        animator.start()

        // The secondary button keeps its arrow in a different drawable slot from the primary
        // button.
        secondaryButton.setDrawables(R.drawable.ic_action_arrow_top, 0, 0, 0)
    }

    fun showPrimaryView(animationType: AnimationType) {
        val animator = ViewAnimator.of(this.primaryView, AnimationStyle.FROM_SIDE_VERTICAL)
        animator.animationType = animationType
        animator.start()

        primaryButton.setDrawables(0, 0, R.drawable.ic_action_arrow_bottom, 0)
        setDimVisibility(true, animationType)
        currentNavigationState = HomeFragmentState.DISPLAY_PRIMARY
    }

    fun showSecondaryView(animationType: AnimationType) {
        val animator = ViewAnimator.of(this.secondaryView, AnimationStyle.FROM_SIDE_VERTICAL)
        animator.animationType = animationType
        animator.start()

        secondaryButton.setDrawables(R.drawable.ic_action_arrow_bottom, 0, 0, 0)
        setDimVisibility(true, animationType)
        currentNavigationState = HomeFragmentState.DISPLAY_SECONDARY
    }

    /**
     * Returns true only when a panel was open and has been hidden. In DEFAULT_STATE it changes
     * nothing and returns false.
     */
    fun hidePrimaryAndSecondaryViews(animationType: AnimationType): Boolean {
        var hide = false
        when (this.currentNavigationState) {
            HomeFragmentState.DISPLAY_SECONDARY -> {
                this.hideSecondaryView(animationType)
                // The dim always fades out with ANIMATE, even when the panel itself hides with
                // INSTANT.
                this.setDimVisibility(false, AnimationType.ANIMATE)
                this.currentNavigationState = HomeFragmentState.DEFAULT_STATE
                hide = true
            }
            HomeFragmentState.DISPLAY_PRIMARY -> {
                this.hidePrimaryView(animationType)
                this.setDimVisibility(false, AnimationType.ANIMATE)
                this.currentNavigationState = HomeFragmentState.DEFAULT_STATE
                hide = true
            }
            else -> {
            }
        }

        return hide
    }

    /**
     * Fades the dim in with ALPHA_IN or out with ALPHA_OUT. The caller picks between an instant or
     * animated change.
     */
    private fun setDimVisibility(visible: Boolean, animationType: AnimationType) {
        if (visible) {
            val animator = ViewAnimator.of(this.dim, AnimationStyle.ALPHA_IN)
            animator.animationType = animationType
            animator.start()
        } else {
            val animator = ViewAnimator.of(this.dim, AnimationStyle.ALPHA_OUT)
            animator.animationType = animationType
            animator.start()
        }
    }

    /**
     * Returns the taller of the two buttons' current heights. Before layout both heights are 0, so
     * the result is 0.
     */
    fun getMaxButtonHeight(): Int {
        return Math.max(primaryButton.height, secondaryButton.height)
    }
}
