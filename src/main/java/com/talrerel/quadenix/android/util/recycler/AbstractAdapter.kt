package com.talrerel.quadenix.android.util.recycler

import androidx.recyclerview.widget.RecyclerView

/**
 * A RecyclerView adapter over a list of items, with the items the user selected: a change of
 * selection rebinds the items, and each new list is announced to [dataListeners] and [emptyListeners].
 */
abstract class AbstractAdapter<T> : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /** Told each time a list of items has been set. */
    interface AdapterDataListener {
        fun onDataReady()

        /** Told when the items were taken away. */
        fun onDataCleared() {}
    }

    /** Told after each [setItems], in order. */
    val dataListeners: MutableList<AdapterDataListener> = ArrayList()

    /** Told whether the adapter is empty, after each [setItems]. */
    interface AdapterEmptyListener {
        fun adapterDataChanged(isEmpty: Boolean)
    }

    val emptyListeners: MutableList<AdapterEmptyListener> = ArrayList()

    private var items: List<T> = emptyList()
    private val selectedItems = LinkedHashSet<T>()

    /** Shows these items; the selected ones not among them are no longer selected. */
    open fun setItems(items: List<T>) {
        this.items = ArrayList(items)
        selectedItems.retainAll(this.items.toSet())
        notifyDataSetChanged()
        dataListeners.toList().forEach { it.onDataReady() }
        emptyListeners.toList().forEach { it.adapterDataChanged(isEmpty()) }
    }

    fun items(): List<T> = items

    fun isEmpty() = items.isEmpty()

    override fun getItemCount() = items.size

    fun isSelected(item: T) = item in selectedItems

    fun hasSelection() = selectedItems.isNotEmpty()

    /** The selected items, in the order they were selected. */
    fun selectedItems(): List<T> = selectedItems.toList()

    fun setSelected(item: T, selected: Boolean) {
        val changed = if (selected) selectedItems.add(item) else selectedItems.remove(item)
        if (changed) rebindAll()
    }

    /**
     * Binds every item again on its own view: with a payload, the item animator does not
     * cross-fade a new view in, which would reset what the binding set, such as the alpha.
     */
    protected fun rebindAll() {
        notifyItemRangeChanged(0, itemCount, REBIND)
    }

    private companion object {
        val REBIND = Any()
    }
}
