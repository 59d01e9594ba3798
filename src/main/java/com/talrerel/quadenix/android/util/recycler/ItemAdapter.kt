package com.talrerel.quadenix.android.util.recycler

import android.content.Context
import android.view.View
import androidx.fragment.app.Fragment
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager
import eu.davidea.flexibleadapter.FlexibleAdapter
import eu.davidea.flexibleadapter.items.IFlexible

/**
 * A list of flexible items of one kind, told of the taps on them; it loads its images in the
 * lifecycle of the fragment it shows in.
 */
abstract class ItemAdapter<T : IFlexible<*>> : FlexibleAdapter<IFlexible<*>>(null), FlexibleAdapter.OnItemClickListener {
    /** The fragment the list shows in, held weakly. */
    var contextRef: java.lang.ref.WeakReference<Fragment>? = null

    init {
        addListener(this)
    }

    @Suppress("UNCHECKED_CAST")
    override fun onItemClick(view: View?, position: Int): Boolean = (getItem(position) as? T)?.let { onItemClickInternal(it, position) } ?: false

    /** A tap on the item; true when it was handled. */
    protected open fun onItemClickInternal(item: T, position: Int): Boolean = false

    /** Shows these items instead of the current ones. */
    open fun updateItems(items: List<IFlexible<*>>) {
        updateDataSet(items)
    }

    /** Glide in the fragment's lifecycle, else the context's. */
    fun glide(context: Context): RequestManager = contextRef?.get()?.takeIf { it.isAdded }?.let { Glide.with(it) } ?: Glide.with(context)
}
