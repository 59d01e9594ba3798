/*
 * An ItemAdapter of FlexibleAdapter items. DescItem rows stand for FurnitureDescTabs values, and
 * Spacer rows only set a height. Each DescItem picks its layout and view holder from its tab type.
 * Filling the views is left to the provider, which receives the holder and the row's
 * FurnitureDescViews and must cast the holder to the matching class. updateItems moves top spacers
 * to the front before passing the list on, and the fragment is held through a WeakReference in the
 * inherited contextRef.
 */
package com.talrerel.quadenix.android.adapters

import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import app.photo.adapter.DatasheetLayout
import com.talrerel.quadenix.android.optimumambiance.R
import com.talrerel.quadenix.android.util.recycler.AbstractItem
import com.talrerel.quadenix.android.util.recycler.AbstractViewHolder
import com.talrerel.quadenix.android.util.recycler.ItemAdapter
import com.talrerel.quadenix.core.model.enums.furniture.FurnitureDescTabs
import eu.davidea.flexibleadapter.FlexibleAdapter
import eu.davidea.flexibleadapter.items.IFlexible
import eu.davidea.viewholders.FlexibleViewHolder
import java.lang.ref.WeakReference

/**
 * The rows of a furniture's datasheet: each tab's row, bound by the provider, between a top and a
 * bottom spacer.
 */
class FurnitureDescriptionAdapter(private val provider: FurnitureDescAdapterProvider, fragment: Fragment) :
    ItemAdapter<FurnitureDescriptionAdapter.DescItem>() {

    /** Binds a row's views to the datasheet. */
    interface FurnitureDescAdapterProvider {
        /**
         * Called on every DescItem bind. The holder is an AlbumView, DetailsView,
         * DetailsMoreInfoView or FullDescView, or a plain AbstractViewHolder for DIVIDER,
         * depending on viewType.type.
         */
        fun bindViewHolder(holder: FlexibleViewHolder, viewType: FurnitureDescViews)
    }

    /** A row of the datasheet; each row is itself, even two dividers. */
    class FurnitureDescViews(val type: FurnitureDescTabs)

    init {
        /**
         * Held weakly, so the adapter does not keep the fragment alive.
         */
        contextRef = WeakReference(fragment)
    }

    /**
     * DescItem is an inner class, so items can only be made through an adapter instance, and their
     * binds reach that adapter's provider.
     */
    fun createItem(tab: FurnitureDescViews) = DescItem(tab)

    /**
     * Top spacers are marked by top = true, which updateItems uses to sort them first.
     */
    fun createTopSpacer(height: Int) = Spacer(true, height)

    fun createBottomSpacer(height: Int) = Spacer(false, height)

    /** The top spacer comes first wherever it is in the items. */
    override fun updateItems(items: List<IFlexible<*>>) {
        // sortedBy is stable, so only top spacers move. For example, [A, bottom spacer, top
        // spacer, B] has keys [1, 1, 0, 1] and becomes [top spacer, A, bottom spacer, B]. Several
        // top spacers keep their relative order.
        super.updateItems(items.sortedBy { if (it is Spacer && it.top) 0 else 1 })
    }

    inner class DescItem(tab: FurnitureDescViews) : AbstractItem<FurnitureDescViews>(tab) {
        /**
         * This when is an exhaustive expression over the enum, so a new FurnitureDescTabs value
         * fails to compile until it gets a layout here and a holder below.
         */
        override fun getLayoutResInternal() = when (content().type) {
            FurnitureDescTabs.ALBUM -> R.layout.fragment_description_album
            FurnitureDescTabs.DETAILS -> R.layout.fragment_description_details
            FurnitureDescTabs.DETAILS_MORE -> R.layout.fragment_description_details_moreinfo
            FurnitureDescTabs.FULL_DESC -> R.layout.fragment_description_fulldesc
            FurnitureDescTabs.DIVIDER -> R.layout.fragment_description_divider
        }

        override fun createViewHolderInternal(adapter: FlexibleAdapter<*>, itemView: View): FlexibleViewHolder = when (content().type) {
            FurnitureDescTabs.ALBUM -> AlbumView(itemView, adapter)
            FurnitureDescTabs.DETAILS -> DetailsView(itemView, adapter)
            FurnitureDescTabs.DETAILS_MORE -> DetailsMoreInfoView(itemView, adapter)
            FurnitureDescTabs.FULL_DESC -> FullDescView(itemView, adapter)
            // Dividers have no views to reach, so they reuse the empty holder.
            FurnitureDescTabs.DIVIDER -> createEmptyViewHolderInternal(adapter, itemView)
        }

        override fun createEmptyViewHolderInternal(adapter: FlexibleAdapter<*>, itemView: View): FlexibleViewHolder =
            AbstractViewHolder(itemView, adapter)

        override fun bindViewHolderInternal(adapter: FlexibleAdapter<*>, holder: FlexibleViewHolder, position: Int, payloads: MutableList<Any?>) {
            // Also runs for DIVIDER rows, so the provider must accept a plain AbstractViewHolder.
            provider.bindViewHolder(holder, content())
        }
    }

    /** Empty space above or below the rows. */
    class Spacer(val top: Boolean, private val height: Int) : AbstractItem<Boolean>(top) {
        /**
         * All spacers share one layout and differ only in height.
         */
        override fun getLayoutResInternal() = R.layout.fragment_description_spacer

        override fun createViewHolderInternal(adapter: FlexibleAdapter<*>, itemView: View) = createEmptyViewHolderInternal(adapter, itemView)

        override fun createEmptyViewHolderInternal(adapter: FlexibleAdapter<*>, itemView: View): FlexibleViewHolder =
            AbstractViewHolder(itemView, adapter)

        override fun bindViewHolderInternal(adapter: FlexibleAdapter<*>, holder: FlexibleViewHolder, position: Int, payloads: MutableList<Any?>) {
            // The params are assigned back rather than only changed, so the view requests a layout
            // with the new height.
            holder.itemView.layoutParams = holder.itemView.layoutParams.also { it.height = height }
        }
    }

    class AlbumView(itemView: View, adapter: FlexibleAdapter<*>) : AbstractViewHolder(itemView, adapter) {
        /**
         * Looked up once per holder, and requireViewById throws if the layout lacks the id.
         */
        val recyclerView: RecyclerView = itemView.requireViewById(R.id.fragment_description_album_recycler)
    }

    /** The name, the prices, and the actions on one row, or two. */
    class DetailsView(itemView: View, adapter: FlexibleAdapter<*>) : AbstractViewHolder(itemView, adapter), DatasheetLayout.ColumnLayout {
        val name: TextView = itemView.requireViewById(R.id.fragment_description_details_name)
        val priceTitle: TextView = itemView.requireViewById(R.id.fragment_description_details_price_title)
        val price: TextView = itemView.requireViewById(R.id.fragment_description_details_price)
        val ecotax: TextView = itemView.requireViewById(R.id.fragment_description_details_ecotax)
        val actions: LinearLayout = itemView.requireViewById(R.id.fragment_description_details_actions)
        val moreActions: LinearLayout = itemView.requireViewById(R.id.fragment_description_details_more_actions)

        /**
         * Actions fill the first column and more actions the second, for
         * DatasheetLayout.ColumnLayout to arrange.
         */
        override val firstColumn: ViewGroup
            get() = actions

        override val secondColumn: ViewGroup
            get() = moreActions
    }

    /** The details, in one column or two with a separator between them. */
    class DetailsMoreInfoView(itemView: View, adapter: FlexibleAdapter<*>) : AbstractViewHolder(itemView, adapter), DatasheetLayout.TwoColumnLayout {
        /**
         * The two containers are exposed as firstColumn and secondColumn for
         * DatasheetLayout.TwoColumnLayout, with the separator between them.
         */
        val moreinfoContainer: LinearLayout = itemView.requireViewById(R.id.fragment_description_moreinfo_container)
        val moreinfoContainer2: LinearLayout = itemView.requireViewById(R.id.fragment_description_moreinfo_container2)
        val separator: View = itemView.requireViewById(R.id.fragment_description_moreinfo_separator)

        override val firstColumn: ViewGroup
            get() = moreinfoContainer

        override val secondColumn: ViewGroup
            get() = moreinfoContainer2
    }

    /**
     * Holds the three text views of the full description, which the provider fills.
     */
    class FullDescView(itemView: View, adapter: FlexibleAdapter<*>) : AbstractViewHolder(itemView, adapter) {
        val collectionText: TextView = itemView.requireViewById(R.id.fragment_description_fulldesc_collection)
        val technicalText: TextView = itemView.requireViewById(R.id.fragment_description_fulldesc_technical)
        val descriptionText: TextView = itemView.requireViewById(R.id.fragment_description_fulldesc_description)
    }
}
