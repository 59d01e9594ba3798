/*
 * Builds and fills the views of a description screen: the recycler and the two photos are found by
 * id, and detail rows come from a pool of reusable holders kept per row type. bindViews must run
 * first, because it stores the context and creates an empty list for every type, and free clears
 * both. getHolder either reuses a pooled holder or inflates a new one, the add methods fill it and
 * append it to a column, and releaseView puts it back using the holder stored in the view's tag.
 */
package app.datasheet.view

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.talrerel.quadenix.android.util.views.FragmentViewContent
import app.photo.adapter.DatasheetLayout
import app.util.CollectionUtils
import com.google.android.gms.internal.measurement.AppHelpers
import com.google.common.base.Optional
import com.talrerel.quadenix.android.optimumambiance.R
import com.talrerel.quadenix.android.util.views.TalrerelImageView
import com.talrerel.quadenix.android.util.views.TalrerelTextView

/** Manages the description fragment's views. */
class DatasheetFragmentView(root: View) : FragmentViewContent(root) {
    /**
     * Each view is found through findView, and the cast throws if the id belongs to a different
     * view type.
     */
    val recycler: RecyclerView by CollectionUtils.unsafeLazy {
        findView(R.id.fragment_description_recycler) as RecyclerView
    }

    val topPhoto: TalrerelImageView by CollectionUtils.unsafeLazy {
        findView(R.id.fragment_description_photo) as TalrerelImageView
    }

    val backgroundPhoto: TalrerelImageView by CollectionUtils.unsafeLazy {
        findView(R.id.fragment_description_background) as TalrerelImageView
    }

    internal val mViewPool = MoreInfoViewPool()

    /** Pools the detail item holders so their views can be reused. */
    class MoreInfoViewPool {
        internal var context: Context? = null

        // Holds one list per DetailsType, created in bindViews; getHolder and releaseView use !!
        // on these lookups, so both throw before bindViews or after free.
        internal val pooledViews = HashMap<
                DetailsType, MutableList<DetailsHolder>>()

        // Pooled holders are taken in insertion order, from index 0; only when the list for the
        // type is empty is a new view inflated.
        internal fun getHolder(group: ViewGroup, type: DetailsType): DetailsHolder {
            val list = pooledViews[type]!!
            if (list.isEmpty()) {
                // The view is not attached to group here, which only supplies layout parameters;
                // the caller adds it afterwards.
                val createdView = LayoutInflater.from(context).inflate(type.viewId, group, false)
                return DetailsHolder(
                    createdView,
                    type
                )
            } else {
                return list.removeAt(0)
            }
        }

        // Only views whose tag is a DetailsHolder go back to the pool, keyed by the holder's own
        // type; a null or foreign tag is ignored.
        internal fun releaseView(view: View) {
            val tag = view.tag ?: return
            val holder: DetailsHolder
            try {
                holder = tag as DetailsHolder
                pooledViews[holder.type]!!.add(holder)
            } catch (ignored: ClassCastException) {
                // The tag is not a pooled holder, nothing to release
            }
        }

        internal enum class DetailsType(internal val viewId: Int) {
            /** Plain label and value. */
            BASIC(R.layout.fragment_description_details_moreinfo_item_basic),
            /** Symbols. */
            SYMBOLS(R.layout.fragment_description_details_moreinfo_item_basic),
            /** Text Icons. */
            TEXT_ICON(
                R.layout.fragment_description_details_moreinfo_item_text_icon
            )
        }

        internal class DetailsHolder
        /** Default constructor. */ internal constructor(val itemView: View, val type: DetailsType) {
            internal val icon: TalrerelTextView
            internal val label: TalrerelTextView
            internal val value: TalrerelTextView

            init {
                // The tag links the view back to this holder, which is how releaseView recovers
                // the holder and its type.
                this.itemView.tag = this
                // requireViewById throws if a layout lacks any of the three ids, so every
                // DetailsType layout must contain all of them.
                icon = this.itemView.requireViewById(R.id.fragment_description_details_moreinfo_icon)
                label = this.itemView.requireViewById(R.id.fragment_description_details_moreinfo_label)
                value = this.itemView.requireViewById(R.id.fragment_description_details_moreinfo_value)
                // SYMBOLS applies the symbol font and the item-height size to the value, and
                // TEXT_ICON applies them to the icon; BASIC keeps the layout defaults.
                if (type == DetailsType.SYMBOLS) {
                    value.useSymbolFont()
                    value.setTextSize(
                        this.itemView.resources.getDimensionPixelOffset(
                            R.dimen.furniture_description_details_item_height
                        )
                            .toFloat()
                    )
                } else if (type == DetailsType.TEXT_ICON) {
                    icon.useSymbolFont()
                    icon.setTextSize(
                        this.itemView.resources.getDimensionPixelOffset(
                            R.dimen.furniture_description_details_item_height
                        )
                            .toFloat()
                    )
                }
            }
        }
    }

    override fun bindViews(savedState: Bundle?) {
        mViewPool.context = root.context
        for (type in MoreInfoViewPool.DetailsType.values()) {
            mViewPool.pooledViews.put(type, ArrayList())
        }
    }

    override fun free() {
        mViewPool.context = null
        mViewPool.pooledViews.clear()
    }

    fun scrollChanged(scrollY: Int) {
        // Each call shifts the photo by half the scroll delta and caps it at 0. For example, from
        // 0 with scrollY 40 it moves to -20, and a following scrollY of -60 gives min(10, 0) = 0.
        if (topPhoto.visibility != View.GONE) {
            topPhoto.translationY = Math.min(
                topPhoto.translationY - scrollY / 2.toFloat(),
                0f
            )
        }
    }

    /** Returns the column hosting the view. */
    fun getContainer(
        layout: DatasheetLayout.ColumnLayout,
        middle: Int,
        currentItem: Int
    ): ViewGroup {
        // Items up to and including middle go to the first column. With middle 3, items 0–3 go
        // left and item 4 onward goes right.
        return if (currentItem <= middle) layout.firstColumn else layout.secondColumn
    }

    /** Returns the column hosting the view. */
    fun getTwoColumnContainer(
        layout: DatasheetLayout.TwoColumnLayout,
        twoColumns: Boolean,
        middle: Int,
        currentItem: Int
    ): ViewGroup {
        // With twoColumns false, every item goes to the first column, whatever middle is.
        return if (!twoColumns || currentItem <= middle) layout.firstColumn else layout.secondColumn
    }

    /** Adds a label and the present optional value, without an icon, to a container. */
    fun addDetailWithFont(
        group: ViewGroup,
        label: String,
        value: Optional<String>,
        isNumeric: Boolean
    ) {
        // value.get() throws if the Optional is absent, so callers must pass a present value.
        addDetailWithResIcon(group, label, 0, value.get(), isNumeric)
    }

    /** Adds a pair of image icon, text label, and text value to a container. */
    fun addDetailWithResIcon(
        group: ViewGroup,
        label: String,
        icon: Int,
        value: String,
        isNumeric: Boolean
    ) {
        val holder = mViewPool.getHolder(group, MoreInfoViewPool.DetailsType.BASIC)
        holder.label.text = label
        holder.label.setDrawableResources(icon, 0, 0, 0)
        // The value's font comes from font_numeric or font_general, depending on isNumeric.
        holder.value.setFont(
            AppHelpers.text(
                this, if (isNumeric) R.string.font_numeric else R.string.font_general
            )
        )
        holder.value.text = value
        group.addView(holder.itemView)
    }
}
