package app.glide.request

/** A share's options, by their actions. */
object ShareOptions {
    enum class Action { SEND }
}
