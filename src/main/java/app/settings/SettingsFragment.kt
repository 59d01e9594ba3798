/*
 * Shows the app's settings as a RecyclerView list of three rows (a title, a store-mode switch and
 * the 3D mode as text), built anew on each resume and handed to a ListAdapter that diffs them
 * against the rows on screen. The adapter turns each item's type into a view type, builds a plain
 * view for it and binds the item's label and value, and the switch writes its changes straight
 * through AppPreferences.
 */
package app.settings

import android.content.Context
import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import app.preferences.AppPreferences
import app.settings.items.SettingsItem
import app.settings.items.SwitchSetting
import app.settings.items.TextValueSetting
import app.settings.items.TitleSetting
import com.talrerel.quadenix.android.optimumambiance.R
import sdk.preferences.Preferences

/** The app's settings: its preferences, a row each, read again each time the screen shows. */
class SettingsFragment : Fragment() {
    /**
     * Created once per fragment, so it outlives a destroyed view: each new RecyclerView from
     * onCreateView gets this same adapter with its last submitted list.
     */
    private val adapter = Adapter()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        RecyclerView(inflater.context).apply {
            layoutManager = LinearLayoutManager(context)
            // Qualified because inside apply a bare adapter is the RecyclerView's own property.
            adapter = this@SettingsFragment.adapter
        }

    override fun onResume() {
        super.onResume()
        // Rebuilt on every resume, so a value changed while the screen was away, such as the store
        // mode, shows on return.
        adapter.submitList(items(requireContext()))
    }

    private fun items(context: Context) = listOf(
        TitleSetting(0, getString(R.string.settings_preferences)),
        SwitchSetting(context, 1, getString(R.string.settings_store_mode), { Preferences.instance.getBoolean(it, "STORE_MODE") }) { button, checked ->
            AppPreferences.setStoreMode(button.context, checked)
        },
        TextValueSetting(2, getString(R.string.settings_mode_3d), AppPreferences.getVisualizationMode(context)?.name.orEmpty())
    )

    /** The rows; only those whose value changed are shown again. */
    private class Adapter : ListAdapter<SettingsItem, RecyclerView.ViewHolder>(object : DiffUtil.ItemCallback<SettingsItem>() {
        // Rows are matched by their fixed position, 0 to 2 here. areContentsTheSame relies on the
        // items' equals, which in the base SettingsItem compares only type and position.
        override fun areItemsTheSame(oldItem: SettingsItem, newItem: SettingsItem) = oldItem.position == newItem.position

        override fun areContentsTheSame(oldItem: SettingsItem, newItem: SettingsItem) = oldItem == newItem
    }) {
        override fun getItemViewType(position: Int) = getItem(position).itemType.ordinal

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            // Reverses getItemViewType: TEXT_VALUE has ordinal 1, so viewType 1 maps back to
            // values()[1], which is TEXT_VALUE. Both sides use ordinals at runtime, so reordering
            // the enum keeps them in step.
            val view = when (SettingsItem.ItemType.values()[viewType]) {
                SettingsItem.ItemType.SWITCH -> SwitchCompat(parent.context)
                SettingsItem.ItemType.TEXT_VALUE -> LayoutInflater.from(parent.context).inflate(android.R.layout.simple_list_item_2, parent, false)
                SettingsItem.ItemType.TITLE -> TextView(parent.context).apply { setTypeface(typeface, Typeface.BOLD) }
            }
            return object : RecyclerView.ViewHolder(view.apply { setPadding(32, 24, 32, 24) }) {}
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            when (val item = getItem(position)) {
                is SwitchSetting -> (holder.itemView as SwitchCompat).run {
                    // The listener is removed before isChecked is set, so restoring the cached
                    // value does not fire it and write the preference back. It is attached again
                    // afterwards.
                    setOnCheckedChangeListener(null)
                    text = item.label
                    isChecked = item.cachedValue
                    setOnCheckedChangeListener(item.listener)
                }
                is TextValueSetting -> {
                    holder.itemView.requireViewById<TextView>(android.R.id.text1).text = item.label
                    holder.itemView.requireViewById<TextView>(android.R.id.text2).text = item.value
                }
                is TitleSetting -> (holder.itemView as TextView).text = item.label
            }
        }
    }
}
