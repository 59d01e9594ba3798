/*
 * Builds one animator per start call, picked by style from AnimatorManager, and applies the
 * duration, delay and interpolator set on this object before starting it. Set these before start,
 * because they are copied into the animator only then. The hiding styles also get a listener that
 * makes the view GONE when the animation ends. INSTANT starts the animator and ends it at once, so
 * the view lands on its final values and that listener still runs.
 */
package app.glide.request

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.TimeInterpolator
import android.view.View
import app.glide.request.AnimatorManager.AnimatedProperty

/**
 * Shows, hides or resizes a view in one of the [AnimationStyle]s, animated or at once. A view
 * that disappears is GONE at the end.
 */
class ViewAnimator private constructor(private val view: View, private val style: AnimationStyle) {
    var animationType = AnimationType.ANIMATE

    var duration = 300L

    /** The time before the animation starts, in ms. */
    var delay = 0

    /** How the animation goes over its duration; the animator's own when null. */
    var interpolator: TimeInterpolator? = null

    fun start() {
        // The size is read before animating, so the slides travel the view's current width or
        // height; a view not laid out yet has 0 and does not move.
        val width = view.width.toFloat()
        val height = view.height.toFloat()
        // Made visible first, so that a hiding animation can be seen before the view goes GONE.
        view.visibility = View.VISIBLE
        val animator = when (style) {
            // A partly faded view fades in from where it is: alpha 0.4 goes 0.4 to 1. A fully
            // opaque view starts again from 0 and goes 0 to 1.
            AnimationStyle.ALPHA_IN -> AnimatorManager.animate(view, AnimatedProperty.ALPHA, view.alpha.takeIf { it < 1f } ?: 0f, 1f)
            AnimationStyle.ALPHA_OUT -> AnimatorManager.animate(view, AnimatedProperty.ALPHA, view.alpha, 0f)
            AnimationStyle.BOUNCE -> AnimatorManager.animateTogether(
                view,
                AnimatorManager.PropertyValues(AnimatedProperty.SCALE_X, floatArrayOf(1f, 1.1f, 1f)),
                AnimatorManager.PropertyValues(AnimatedProperty.SCALE_Y, floatArrayOf(1f, 1.1f, 1f))
            )
            AnimationStyle.COLLAPSE_HEIGHT -> AnimatorManager.animate(view, AnimatedProperty.SCALE_Y, view.scaleY, 0f)
            AnimationStyle.COLLAPSE_WIDTH -> AnimatorManager.animate(view, AnimatedProperty.SCALE_X, view.scaleX, 0f)
            AnimationStyle.EXPAND_HEIGHT -> AnimatorManager.animate(view, AnimatedProperty.SCALE_Y, view.scaleY.takeIf { it < 1f } ?: 0f, 1f)
            AnimationStyle.EXPAND_WIDTH,
            AnimationStyle.EXPAND_WIDTH_NO_CONTENT -> AnimatorManager.animate(view, AnimatedProperty.SCALE_X, view.scaleX.takeIf { it < 1f } ?: 0f, 1f)
            // It slides in from its current offset if it has one, else from one width to the
            // right: width 300 with translationX 0 goes 300 to 0.
            AnimationStyle.FROM_SIDE_HORIZONTAL -> AnimatorManager.animate(view, AnimatedProperty.TRANSLATION_X, view.translationX.takeIf { it != 0f } ?: width, 0f)
            AnimationStyle.FROM_SIDE_VERTICAL -> AnimatorManager.animate(view, AnimatedProperty.TRANSLATION_Y, view.translationY.takeIf { it != 0f } ?: height, 0f)
            AnimationStyle.TO_THE_BOTTOM -> AnimatorManager.animate(view, AnimatedProperty.TRANSLATION_Y, view.translationY, height)
            AnimationStyle.TO_THE_TOP -> AnimatorManager.animate(view, AnimatedProperty.TRANSLATION_Y, view.translationY, -height)
            AnimationStyle.TO_THE_LEFT -> AnimatorManager.animate(view, AnimatedProperty.TRANSLATION_X, view.translationX, -width)
            AnimationStyle.TO_THE_RIGHT -> AnimatorManager.animate(view, AnimatedProperty.TRANSLATION_X, view.translationX, width)
        }
        // BOUNCE and the expanding and sliding-in styles leave the view VISIBLE.
        if (style in HIDING) {
            animator.addListener(Hide(view))
        }
        animator.duration = duration
        animator.startDelay = delay.toLong()
        interpolator?.let { animator.interpolator = it }
        animator.start()
        // end() jumps to the final values and calls onAnimationEnd, so Hide runs here too.
        if (animationType == AnimationType.INSTANT) {
            animator.end()
        }
    }

    /** Hides the view at the end, unless another animation cancelled this one. */
    private class Hide(private val view: View) : AnimatorListenerAdapter() {
        /**
         * It is needed because Android also calls onAnimationEnd after onAnimationCancel; without
         * it, a cancelled hide would still make the view GONE.
         */
        private var cancelled = false

        override fun onAnimationCancel(animation: Animator) {
            cancelled = true
        }

        override fun onAnimationEnd(animation: Animator) {
            if (!cancelled) view.visibility = View.GONE
        }
    }

    companion object {
        private val HIDING = setOf(
            AnimationStyle.ALPHA_OUT, AnimationStyle.COLLAPSE_HEIGHT, AnimationStyle.COLLAPSE_WIDTH,
            AnimationStyle.TO_THE_BOTTOM, AnimationStyle.TO_THE_TOP, AnimationStyle.TO_THE_LEFT, AnimationStyle.TO_THE_RIGHT
        )

        fun of(view: View, style: AnimationStyle) = ViewAnimator(view, style)
    }
}
