/*
 * Represents a section title row of type TITLE. It equals another only when SettingsItem's own
 * equals passes and the two labels match.
 */
package app.settings.items

class TitleSetting(
    position: Int,
    val label: String
) : SettingsItem(
    itemType = SettingsItem.ItemType.TITLE,
    position = position
) {

    override fun equals(other: Any?): Boolean {
        if (!super.equals(other)) return false
        if (other !is TitleSetting) return false
        if (label != other.label) return false
        return true
    }

    override fun hashCode(): Int {
        var result = super.hashCode()
        result = 31 * result + label.hashCode()
        return result
    }

}
