package app.glide.request

/** Whether a change of the views is animated or done at once. */
enum class AnimationType { ANIMATE, INSTANT }
