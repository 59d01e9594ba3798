package app.shared.common.android.analytics.screens.model

/** A screen of the app, under the name the analytics give it. */
data class Screen(val name: String) {
    companion object {
        fun of(type: ScreenType) = Screen(type.analyticsKey)
    }
}
