/*
 * Represents a settings row showing a label with a text value. Equality and hash add label and
 * value on top of SettingsItem's own checks, so rows that differ only in value are unequal.
 */
package app.settings.items

class TextValueSetting(
    position: Int,
    val label: String,
    val value: String
) : SettingsItem(
    itemType = SettingsItem.ItemType.TEXT_VALUE,
    position = position
) {

    override fun equals(other: Any?): Boolean {
        if (!super.equals(other)) return false
        if (other !is TextValueSetting) return false
        if (label != other.label) return false
        if (value != other.value) return false
        return true
    }

    override fun hashCode(): Int {
        var result = super.hashCode()
        result = 31 * result + label.hashCode()
        result = 31 * result + value.hashCode()
        return result
    }

}
