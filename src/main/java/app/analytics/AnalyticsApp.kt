/*
 * Declares the receiver of the app's analytics and the values its events carry. An event is built
 * through FirebaseEventData.create or createWithValue, whose init block fills its string
 * parameters (category, action, label or custom keys) and its long parameters. Each enum constant
 * carries, in analyticsKey, the string to use in place of the constant's name.
 */
package app.analytics

import com.google.common.base.Optional

/**
 * Receiver of the app's analytics: events, the user id and user properties.
 */
interface AnalyticsApp {
    fun sendEvent(eventData: FirebaseEventData)

    fun onUserIdChanged(userId: Optional<String>)

    fun setUserProperty(name: String, value: String)

    enum class EventCategory(val analyticsKey: String) {
        APPLICATION("application"),
        CONFIGURATOR("configurator"),
        PRODUCT("product")
    }

    enum class EventActions(val analyticsKey: String) {
        MODE_AR("mode_ar"),
        MODE_360("mode_360"),
        MODE_FREEZE("mode_freeze"),
        MODE_FREEZE_PRECOMPUTED("mode_freeze_precomputed"),
        SHADE("shade"),
        ACCESSORY("accessory"),
        THEME("theme"),
        DATASHEET("datasheet")
    }

    enum class GeneralEventAction(val analyticsKey: String) {
        SEND_WEB_FORM("send_web_form"),
        HOME_SHORTCUT("home_shortcut"),
        ITEM_SELECTED("item_selected"),
        SCREEN("screen")
    }

    enum class EventParameter(val analyticsKey: String) {
        PRODUCT_ID("product_id"),
        PRODUCT_REF("product_ref"),
        PRODUCT_NAME("product_name"),
        PRODUCT_FAMILY("product_family"),
        PART_ID("part_id"),
        PART_REF("part_ref"),
        PART_NAME("part_name"),
        PART_FAMILY("part_family")
    }

    enum class EventVariable(val analyticsKey: String) {
        MARKERLESS_COMPATIBILITY("markerless_compatibility")
    }

    enum class MarkerlessSupport(val analyticsKey: String) {
        SUPPORTED("supported"),
        UNSUPPORTED("unsupported")
    }

    /**
     * One event: its name, string parameters (category, action, label and custom ones) and long
     * parameters ("value" for timed events).
     */
    class FirebaseEventData private constructor(val name: String) {
        /**
         * Both maps are LinkedHashMap, so entries keep the order they were set in; setting a key
         * again replaces its value, so two setCategory calls keep only the last. Only stringParams
         * can be replaced by a whole new map.
         */
        var stringParams: MutableMap<String, String> = LinkedHashMap()
        val longParams: MutableMap<String, Long> = LinkedHashMap()

        fun setCategory(category: String) {
            stringParams["category"] = category
        }

        fun setAction(action: String) {
            stringParams["action"] = action
        }

        fun setLabel(label: String) {
            stringParams["label"] = label
        }

        /**
         * Example: create { setCategory("product"); setAction("shade") } gives "event
         * {category=product, action=shade} {}".
         */
        override fun toString() = "$name $stringParams $longParams"

        companion object {
            /**
             * The constructor is private, so these two factories are the only way to build an
             * event; each runs init on the new instance and returns it, with the name fixed to
             * "event" or "event_with_value".
             */
            fun create(init: FirebaseEventData.() -> Unit) = FirebaseEventData("event").apply(init)

            /** An event that carries a measured value. */
            fun createWithValue(init: FirebaseEventData.() -> Unit) = FirebaseEventData("event_with_value").apply(init)
        }
    }
}
