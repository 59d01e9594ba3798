/*
 * Represents a settings row with a label and a switch. It caches the boolean from valueProvider at
 * construction, after each toggle and on refresh.
 */
package app.settings.items

import android.content.Context
import android.widget.CompoundButton

class SwitchSetting(
    context: Context,
    position: Int,
    val label: String,
    val valueProvider: (Context) -> Boolean,
    changeListener: (CompoundButton, Boolean) -> Unit
) : SettingsItem(
    itemType = SettingsItem.ItemType.SWITCH,
    position = position
) {

    var cachedValue = valueProvider(context)

    // Forwards the change, then re-reads the stored value
    val listener = CompoundButton.OnCheckedChangeListener { buttonView, isChecked ->
        changeListener(buttonView, isChecked)
        // The value is read again after changeListener runs, so the cache holds whatever the
        // provider now reports rather than isChecked.
        cachedValue = valueProvider(buttonView.context)
    }

    override fun refresh(context: Context) {
        cachedValue = valueProvider(context)
    }

    /**
     * cachedValue is left out of equals and hashCode, so toggling does not change equality.
     * valueProvider is compared by reference.
     */
    override fun equals(other: Any?): Boolean {
        if (!super.equals(other)) return false
        if (other !is SwitchSetting) return false
        if (label != other.label) return false
        if (valueProvider !== other.valueProvider) return false
        if (listener != other.listener) return false
        return true
    }

    override fun hashCode(): Int {
        var result = super.hashCode()
        result = 31 * result + label.hashCode()
        result = 31 * result + valueProvider.hashCode()
        result = 31 * result + listener.hashCode()
        return result
    }

}
