package com.talrerel.quadenix.android.util.recycler

import android.view.Menu
import androidx.appcompat.view.ActionMode

/**
 * Selection of an adapter's items by clicks, in a [SelectionMode]; the adapter shows which items
 * are selected.
 */
class RecyclerActionMode<T>(
    private val adapter: AbstractAdapter<T>,
    listener: ActionModeListener,
    private val mode: SelectionMode
) {
    enum class SelectionMode { NONE, SINGLE_SELECTION }

    interface ActionModeListener {
        fun onDestroyActionMode()

        fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean

        fun onActionMenuClicked(menuId: Int): Boolean
    }

    /** Selects the clicked item alone in single selection; false, and nothing done, with no selection. */
    fun handleClick(item: T): Boolean {
        if (mode == SelectionMode.NONE) return false
        setSelected(item, true)
        return true
    }

    /** Selects or unselects the item; in single selection a selected item is the only one. */
    fun setSelected(item: T?, selected: Boolean) {
        if (item == null) return
        if (selected && mode == SelectionMode.SINGLE_SELECTION) {
            adapter.selectedItems().filter { it != item }.forEach { adapter.setSelected(it, false) }
        }
        adapter.setSelected(item, selected)
    }

    fun selected(): List<T> = adapter.selectedItems()
}
