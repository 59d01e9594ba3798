package app.viewmanagers.albums

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import androidx.annotation.IdRes
import app.glide.request.AnimationStyle
import app.glide.request.AnimationType
import app.glide.request.ViewAnimator
import com.talrerel.quadenix.android.util.views.FragmentViewContent

/**
 * Handles the visibility state for the two arrow icons :
 * [AlbumArrows.previousIcon] and [AlbumArrows.nextIcon].
 */
internal class AlbumArrows(key: Any,
                           root: View,
                           @param:IdRes private val nextIconId: Int,
                           @param:IdRes private val previousIconId: Int) :
        FragmentViewContent(root) {

    /**
     * The key suffix keeps the saved state of several instances apart when they share one Bundle.
     */
    private val iconSavedState: String = "HOME_FRAGMENT_ICONS_STATE_TAG" + key.toString()
    /**
     * Each icon is looked up once, on first access, and then cached. A missing id gives null, so
     * every icon call below does nothing.
     */
    private val nextIconDelegate = lazy { findViewById<ImageView>(nextIconId) }
    private val previousIconDelegate = lazy { findViewById<ImageView>(previousIconId) }

    // previousIcon and nextIcon is visible,
    // nextIcon is visible,
    // previousIcon is visible
    // all icons are not visible
    private var iconState = ViewPagerIconState.NO_ICONS

    override fun bindViews(savedInstanceState: Bundle?) {
        // A null Bundle or a missing entry falls back to NO_ICONS.
        iconState = savedInstanceState?.getSerializable(iconSavedState) as ViewPagerIconState?
                ?: ViewPagerIconState.NO_ICONS
        // At first, the two icons are hidden.
        nextIcon?.visibility = View.GONE
        previousIcon?.visibility = View.GONE
    }

    fun onSaveInstanceState(outState: Bundle) {
        outState.putSerializable(iconSavedState, iconState)
    }

    fun hidePreviousIcon(animType: AnimationType) {
        previousIcon?.let { icon ->
            val animator = ViewAnimator.of(icon, AnimationStyle.ALPHA_OUT)
            animator.animationType = animType
            animator.start()
        }
        iconState = when (iconState) {
            ViewPagerIconState.NEXT_ICON, ViewPagerIconState.ALL_ICONS -> ViewPagerIconState.NEXT_ICON
            else -> ViewPagerIconState.NO_ICONS
        }
    }

    fun showNextIcon(animType: AnimationType) {
        nextIcon?.let { icon ->
            val animator = ViewAnimator.of(icon, AnimationStyle.ALPHA_IN)
            animator.animationType = animType
            animator.start()
        }
        iconState = when (iconState) {
            ViewPagerIconState.PREVIOUS_ICON, ViewPagerIconState.ALL_ICONS -> ViewPagerIconState.ALL_ICONS
            else -> ViewPagerIconState.NEXT_ICON
        }
    }

    fun showPreviousIcon(animType: AnimationType) {
        previousIcon?.let { icon ->
            val animator = ViewAnimator.of(icon, AnimationStyle.ALPHA_IN)
            animator.animationType = animType
            animator.start()
        }
        iconState = when (iconState) {
            ViewPagerIconState.NEXT_ICON, ViewPagerIconState.ALL_ICONS -> ViewPagerIconState.ALL_ICONS
            else -> ViewPagerIconState.PREVIOUS_ICON
        }
    }

    fun hideNextIcon(animType: AnimationType) {
        nextIcon?.let { icon ->
            val animator = ViewAnimator.of(icon, AnimationStyle.ALPHA_OUT)
            animator.animationType = animType
            animator.start()
        }
        iconState = when (iconState) {
            ViewPagerIconState.PREVIOUS_ICON, ViewPagerIconState.ALL_ICONS -> ViewPagerIconState.PREVIOUS_ICON
            else -> ViewPagerIconState.NO_ICONS
        }
    }

    /**
     * Hides the icons that are currently displayed according to the current state, then resets the state.
     */
    fun hideCurrentIcons(animType: AnimationType) {
        when (iconState) {
            ViewPagerIconState.NO_ICONS -> {
            }
            ViewPagerIconState.PREVIOUS_ICON -> hidePreviousIcon(animType)
            ViewPagerIconState.NEXT_ICON -> hideNextIcon(animType)
            // Both icons fade out, each with its own animator.
            ViewPagerIconState.ALL_ICONS -> {
                hidePreviousIcon(animType)
                hideNextIcon(animType)
            }
        }
        // The state is reset so that a second call, before anything is shown again, hides nothing.
        iconState = ViewPagerIconState.NO_ICONS
    }

    /** Next icon ImageView.  */
    val nextIcon: ImageView? by nextIconDelegate

    /** Previous icon ImageView.  */
    val previousIcon: ImageView? by previousIconDelegate

    /**
     * List of icons states. Will be put in a bundle, so keep it as is.
     */
    internal enum class ViewPagerIconState {
        /**
         * Enums are serialized by constant name. Renaming a constant breaks restoring Bundles
         * saved before the rename, while reordering does not.
         */
        NO_ICONS,
        PREVIOUS_ICON,
        NEXT_ICON,
        ALL_ICONS
    }

    /** Interface to use in order to be informed about the user tap on one of those icons.  */
    interface ArrowListener {
        fun onPreviousClicked()
        fun onNextClicked()
    }
}
