package quadenix.core.controller.states

/**
 * The configurator's bookmark button: hidden, or showing whether the furniture is bookmarked.
 */
enum class BookmarkButtonState { Hidden, Enabled, Disabled }
