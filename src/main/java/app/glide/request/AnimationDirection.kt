package app.glide.request

/** The direction of a navigation's animation: forward, or back. */
enum class AnimationDirection { NORMAL, REVERSE }
