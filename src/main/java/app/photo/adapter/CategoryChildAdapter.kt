/*
 * Shows a category's children, one CategoryChildItem each, and keeps beside the list the set of
 * bookmarked furniture ids. setFurnitures and refreshBookmarks read that set from DataManager's
 * bookmarks, so onBindViewHolder only checks membership. Click handlers are set once per holder;
 * each click looks the item up again by bindingAdapterPosition and then tells a copy of listeners.
 * Furniture and capture rows differ in their buttons, in their long click and in what a plain tap
 * reports. Rows not selected are faded while something is selected, if alphaSelection is on.
 */
package app.photo.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.talrerel.quadenix.android.optimumambiance.R
import com.talrerel.quadenix.android.util.recycler.AbstractAdapter
import com.talrerel.quadenix.core.images.ImageScaleType
import com.talrerel.quadenix.core.data.manager.DataManager
import com.talrerel.quadenix.core.model.objects.server.Catalog
import com.talrerel.quadenix.core.model.objects.server.CategoryChild
import com.talrerel.quadenix.core.model.objects.server.Furniture
import com.talrerel.quadenix.core.model.objects.server.ServerCapture

/**
 * The furniture and captures of a category, as a grid of thumbnails with their name. A furniture
 * has buttons to bookmark it, open its web page and visualize it; a tap on a capture visualizes
 * it. Clicks go to [listeners]; controllers, catalog and inVisualization change nothing shown.
 */
class CategoryChildAdapter @Suppress("UNUSED_PARAMETER") constructor(
    listener: CategoryChildListListener,
    controllers: Any?,
    catalog: Catalog?,
    private val scaleType: ImageScaleType,
    inVisualization: Boolean
) : AbstractAdapter<CategoryChildAdapter.CategoryChildItem>() {

    /** A furniture or a capture of the list. */
    class CategoryChildItem(val child: CategoryChild)

    /**
     * This adapter's rows call every method except onCategoryUrlClicked. onFurnitureLongClicked
     * returns whether the long click was consumed.
     */
    interface CategoryChildListListener {
        fun onServerCaptureVisualizeClicked(item: CategoryChildItem, serverCapture: ServerCapture)

        fun onFurnitureClicked(item: CategoryChildItem, furniture: Furniture, position: Int)

        fun onFurnitureLongClicked(item: CategoryChildItem, furniture: Furniture, position: Int): Boolean

        fun onFurnitureBookmarkClicked(item: CategoryChildItem, furniture: Furniture, position: Int)

        fun onFurnitureVisualizeClicked(item: CategoryChildItem, furniture: Furniture, position: Int)

        fun onFurnitureWebClicked(item: CategoryChildItem, furniture: Furniture)

        fun onCategoryUrlClicked(urlToOpen: String)
    }

    /** Told of the clicks, in order, each once; holds the listener given first. */
    val listeners: MutableSet<CategoryChildListListener> = LinkedHashSet()

    /** Whether the unselected items are shown faded while an item is selected. */
    var alphaSelection = false

    /** Whether the thumbnails are shown without their background. */
    var schematicView = false

    val singleColumn = false

    /**
     * The ids of the listed furniture found in the bookmarks; empty until setFurnitures is called.
     */
    private var bookmarked: Set<Long> = emptySet()

    init {
        listeners.add(listener)
    }

    fun setFurnitures(children: List<CategoryChild>) {
        // The set is replaced before setItems, so any binding of the new rows already sees it.
        bookmarked = readBookmarks(children)
        setItems(children.map { CategoryChildItem(it) })
    }

    /** Reads again which furniture are bookmarked, and shows it. */
    fun refreshBookmarks() {
        // Only children already in the list are checked; rebindAll then redraws each row's
        // bookmark state.
        bookmarked = readBookmarks(items().map { it.child })
        rebindAll()
    }

    /**
     * Compares by equals, and only with furniture children; null when the furniture is not listed.
     */
    fun itemFor(furniture: Furniture): CategoryChildItem? = items().firstOrNull { it.child is Furniture && it.child == furniture }

    private fun readBookmarks(children: List<CategoryChild>): Set<Long> {
        val furnitures = children.filterIsInstance<Furniture>()
        // An empty list, or one without furniture, skips the bookmarks store altogether.
        if (furnitures.isEmpty()) return emptySet()
        val storage = DataManager.bookmarks()
        // Each furniture id is checked against the store once here, so binding only does a set
        // lookup.
        return furnitures.map { it.id() }.filter { storage.isInBookmarks(it) }.toHashSet()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val holder = ChildViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_category_child, parent, false))
        // A tap on a capture asks to visualize it. Any other tap goes through onFurnitureClick,
        // which ignores children that are not furniture and holders that are not bound.
        holder.itemView.setOnClickListener {
            val item = items().getOrNull(holder.bindingAdapterPosition)
            val capture = item?.child as? ServerCapture
            if (item != null && capture != null) {
                listeners.toList().forEach { it.onServerCaptureVisualizeClicked(item, capture) }
            } else {
                onFurnitureClick(holder) { listener, furnitureItem, furniture, position -> listener.onFurnitureClicked(furnitureItem, furniture, position) }
            }
        }
        // Captures and unbound holders give false, so their long click is not consumed.
        holder.itemView.setOnLongClickListener {
            val position = holder.bindingAdapterPosition
            val item = items().getOrNull(position)
            val furniture = item?.child as? Furniture
            // Every listener is told; the long click is consumed when one of them consumed it
            item != null && furniture != null && listeners.toList().map { it.onFurnitureLongClicked(item, furniture, position) }.any { it }
        }
        holder.bookmark.setOnClickListener {
            onFurnitureClick(holder) { listener, item, furniture, position -> listener.onFurnitureBookmarkClicked(item, furniture, position) }
        }
        holder.web.setOnClickListener {
            onFurnitureClick(holder) { listener, item, furniture, _ -> listener.onFurnitureWebClicked(item, furniture) }
        }
        holder.visualize.setOnClickListener {
            onFurnitureClick(holder) { listener, item, furniture, position -> listener.onFurnitureVisualizeClicked(item, furniture, position) }
        }
        return holder
    }

    /** Tells every listener of a click on the holder's furniture; nothing while it is not bound. */
    private fun onFurnitureClick(
        holder: ChildViewHolder,
        call: (CategoryChildListListener, CategoryChildItem, Furniture, Int) -> Unit
    ) {
        val position = holder.bindingAdapterPosition
        val item = items().getOrNull(position) ?: return
        val furniture = item.child as? Furniture ?: return
        // A copy is iterated, so the set can change while listeners are told.
        listeners.toList().forEach { call(it, item, furniture, position) }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        holder as ChildViewHolder
        val item = items()[position]
        val child = item.child
        holder.name.text = child.name()
        // The when is exhaustive over ImageScaleType, so a new value must be mapped here before
        // the code compiles.
        holder.image.scaleType = when (scaleType) {
            ImageScaleType.FIT_CENTER -> ImageView.ScaleType.FIT_CENTER
            ImageScaleType.CENTER_CROP -> ImageView.ScaleType.CENTER_CROP
        }
        // Resource 0 removes the background, which the schematic view uses.
        holder.image.setBackgroundResource(if (schematicView) 0 else R.drawable.item_category_child_thumbnail_background)
        // Without a photo, Glide shows the fallback.
        val photo = when (child) {
            is Furniture -> DataManager.thumbnails().forFurniture(child)
            is ServerCapture -> DataManager.thumbnails().forCapture(child)
            else -> null
        }
        Glide.with(holder.image).load(photo).fallback(R.drawable.item_category_child_placeholder).into(holder.image)
        val furniture = child as? Furniture
        // Only furniture rows show the bookmark, web and visualize buttons; captures hide the
        // whole bar.
        holder.buttons.visibility = if (furniture != null) View.VISIBLE else View.GONE
        if (furniture != null) {
            // The activated state shows the bookmark as set, and the id set read beforehand means
            // binding does no store lookup.
            holder.bookmark.isActivated = furniture.id() in bookmarked
            // The web button shows only when the furniture has a URL.
            holder.web.visibility = if (furniture.hasUrl()) View.VISIBLE else View.GONE
        }
        // Captures are not long-clickable, matching the long-click handler returning false for
        // them.
        holder.itemView.isLongClickable = furniture != null
        val selected = isSelected(item)
        holder.itemView.isActivated = selected
        // Example: with alphaSelection on and one row selected, every other row is drawn at 0.5
        // alpha; with no selection, all rows stay at 1.
        holder.itemView.alpha = if (alphaSelection && hasSelection() && !selected) 0.5f else 1f
    }

    /**
     * Views are found once per holder; the casts throw at creation if the layout lacks one of
     * these ids.
     */
    private class ChildViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val image = view.findViewById<View>(R.id.item_category_child_image) as ImageView
        val name = view.findViewById<View>(R.id.item_category_child_name) as TextView
        val buttons = view.findViewById<View>(R.id.item_category_child_buttons) as View
        val bookmark = view.findViewById<View>(R.id.item_category_child_bookmark) as View
        val web = view.findViewById<View>(R.id.item_category_child_web) as View
        val visualize = view.findViewById<View>(R.id.item_category_child_visualize) as View
    }
}
