package app.settings.items

import android.content.Context

/** A row of the app's settings list: its type and its place in the list, compared by value. */
abstract class SettingsItem(val itemType: ItemType, val position: Int) {
    enum class ItemType { SWITCH, TEXT_VALUE, TITLE }

    /** Reads its value again. */
    open fun refresh(context: Context) {}

    override fun equals(other: Any?) = other is SettingsItem && itemType == other.itemType && position == other.position

    override fun hashCode() = 31 * itemType.hashCode() + position
}
