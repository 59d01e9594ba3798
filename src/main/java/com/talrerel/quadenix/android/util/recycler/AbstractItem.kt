package com.talrerel.quadenix.android.util.recycler

import android.view.View
import eu.davidea.flexibleadapter.FlexibleAdapter
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem
import eu.davidea.flexibleadapter.items.IFlexible
import eu.davidea.viewholders.FlexibleViewHolder

/**
 * An item of an [ItemAdapter] showing its content; two items of the same class are equal when
 * their contents are.
 */
abstract class AbstractItem<C>(private val content: C) : AbstractFlexibleItem<FlexibleViewHolder>() {
    fun content() = content

    override fun equals(other: Any?) = other != null && other.javaClass == javaClass && (other as AbstractItem<*>).content == content

    override fun hashCode() = content.hashCode()

    override fun getLayoutRes() = getLayoutResInternal()

    override fun createViewHolder(view: View, adapter: FlexibleAdapter<IFlexible<*>>): FlexibleViewHolder =
        createViewHolderInternal(adapter, view)

    override fun bindViewHolder(adapter: FlexibleAdapter<IFlexible<*>>, holder: FlexibleViewHolder, position: Int, payloads: MutableList<Any?>) {
        bindViewHolderInternal(adapter, holder, position, payloads)
    }

    protected abstract fun getLayoutResInternal(): Int

    protected abstract fun createViewHolderInternal(adapter: FlexibleAdapter<*>, itemView: View): FlexibleViewHolder

    /** A holder of the item's view without its content bound. */
    protected abstract fun createEmptyViewHolderInternal(adapter: FlexibleAdapter<*>, itemView: View): FlexibleViewHolder

    protected abstract fun bindViewHolderInternal(adapter: FlexibleAdapter<*>, holder: FlexibleViewHolder, position: Int, payloads: MutableList<Any?>)
}

/** The holder of an [AbstractItem]'s view. */
open class AbstractViewHolder(itemView: View, adapter: FlexibleAdapter<*>) : FlexibleViewHolder(itemView, adapter)
