package app.home.buttons

import app.glide.request.AnimationType

// Hides the primary and secondary button panels with an animation
object HidePanelsAction : (HomeFragmentViewHolder) -> Unit {
    override fun invoke(holder: HomeFragmentViewHolder) {
        val buttons = holder.buttons
        // Does nothing when neither panel is open; the result is ignored.
        buttons.hidePrimaryAndSecondaryViews(AnimationType.ANIMATE)
    }
}
