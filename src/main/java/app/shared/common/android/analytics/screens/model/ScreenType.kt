package app.shared.common.android.analytics.screens.model

/** The screens the analytics name. */
enum class ScreenType(val analyticsKey: String) {
    WEB_LINK("web_link")
}
