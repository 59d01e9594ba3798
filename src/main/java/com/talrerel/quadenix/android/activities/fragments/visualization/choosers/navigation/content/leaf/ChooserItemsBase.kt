/*
 * Extends ChooserBase with a grid of PartChooserItem rows. prepareItems reads the items, the
 * chosen set and the catalogue right away, and returns a closure that ChooserBase runs later,
 * possibly after a delay, to fill ItemsAdapter. onCreateViewInternal connects that same adapter to
 * the loading view and to a grid RecyclerView whose column count comes from the subclass. Binding
 * uses the subclass flags to fade unchosen photos and titles, tint the chosen row and crop photos.
 * A tap asks the controller to choose the item for the navigation item's configuration.
 */
package com.talrerel.quadenix.android.activities.fragments.visualization.choosers.navigation.content.leaf

import android.graphics.Color
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.controller.configurator.ConfiguratorHelper.ChooserCategoryData
import app.controller.configurator.ConfiguratorHelper.ChooserSectionData
import app.files.DocumentUrls
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.talrerel.quadenix.android.activities.fragments.visualization.choosers.navigation.content.ChooserBase
import com.talrerel.quadenix.android.interfaces.controllers.ControllerBase
import com.talrerel.quadenix.android.optimumambiance.R
import com.talrerel.quadenix.android.util.recycler.AbstractAdapter
import com.talrerel.quadenix.android.util.recycler.RecyclerHelper
import com.talrerel.quadenix.core.images.ImageScaleType
import com.talrerel.quadenix.core.model.objects.runtime.PartChooserItem
import com.talrerel.quadenix.core.model.objects.server.Catalog

/**
 * A chooser of items: the items of its sections (of the category each shows) in a grid, with
 * their photo and name, those on the configuration marked; an item tapped is placed on it.
 */
abstract class ChooserItemsBase(controllerInstanceKey: ControllerBase.ControllerInstanceKey) : ChooserBase(controllerInstanceKey) {
    /**
     * A single instance lasts for the fragment's life and is shared by adapter(), the loading view
     * and the recycler, so the selection set in prepareItems is what binding reads.
     */
    private val itemsAdapter = ItemsAdapter()

    /**
     * Read only when the view is created, in onCreateViewInternal.
     */
    abstract val numberOfColumns: Int

    /** Whether the photos of the items not chosen are pale, rather than the chosen item marked. */
    abstract fun useAlphaSelection(): Boolean

    /** Whether the names of the items not chosen are pale. */
    abstract fun useTitleAlphaSelection(): Boolean

    /**
     * When true, adds circleCrop on top of the center-crop or fit-center transform.
     */
    abstract fun useCircularPhotos(): Boolean

    /** How the photos fill their place, as the catalogue wants them. */
    abstract fun defaultPhotoStyle(catalog: Catalog): ImageScaleType

    /** The choosers are small in the configurator's bottom bar. */
    fun isMiniMode() = resources.getBoolean(R.bool.configurator_menu_bottom_ui)

    override fun adapter(): AbstractAdapter<*> = itemsAdapter

    override fun onCreateViewInternal() = withViews {
        loadingView.bindAdapter(itemsAdapter)
        setupRecycler(RecyclerHelper.grid(dataRecycler, itemsAdapter, RecyclerView.VERTICAL).also {
            it.setColumns(numberOfColumns)
            it.emptyView = emptyView
        })
    }

    override fun prepareItems(
        sections: List<ChooserSectionData>,
        categories: Map<ChooserSectionData, ChooserCategoryData>
    ): () -> Unit {
        val configurationId = navigationItem.configurationId()
        // Each section contributes its category's full item list if the map has one, or else its
        // own items. For example, section A with a 5-item category and section B with no category
        // and 3 items give 8 items, A's first.
        val items = sections.flatMap { categories[it]?.allItems() ?: it.items }
        // A null controller gives an empty set, so no item is marked chosen.
        val chosen = chooserController?.selectedItems(configurationId).orEmpty()
        // A null at any step of this chain leaves catalog null, which falls back to FIT_CENTER in
        // the closure.
        val catalog = chooserController?.appState?.projectState?.configuration(configurationId)?.orNull()?.catalog()
        // The values above are captured now, so the closure fills the adapter with this snapshot
        // even if it runs after a delay.
        return {
            itemsAdapter.photoStyle = catalog?.let(::defaultPhotoStyle) ?: ImageScaleType.FIT_CENTER
            itemsAdapter.setItems(items)
            // Uses contains, so an item equal to a selected one counts as chosen.
            items.forEach { itemsAdapter.setSelected(it, it in chosen) }
        }
    }

    private inner class ItemsAdapter : AbstractAdapter<PartChooserItem>() {
        var photoStyle = ImageScaleType.FIT_CENTER

        /**
         * Holders are anonymous and cache no views, so onBindViewHolder looks its views up on each
         * bind.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
            object : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_part_chooser, parent, false)) {}

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val item = items()[position]
            val chosen = isSelected(item)
            val photo = holder.itemView.requireViewById<ImageView>(R.id.item_part_chooser_photo)
            val title = holder.itemView.requireViewById<TextView>(R.id.item_part_chooser_title)
            // Theme items take their name from theme(), and Glide gets a null model for them
            // instead of a photo path.
            val isTheme = item.type() == PartChooserItem.PartChooserItemType.THEME_ITEM
            title.text = if (isTheme) item.theme().name() else item.part().name()
            // Alpha 0.5 applies only to an unchosen item when the subclass asks for pale titles.
            title.alpha = if (chosen || !useTitleAlphaSelection()) 1f else 0.5f
            photo.alpha = if (chosen || !useAlphaSelection()) 1f else 0.5f
            // The chosen tint is used only when alpha selection is off, so the two ways of marking
            // are never combined.
            holder.itemView.setBackgroundColor(if (chosen && !useAlphaSelection()) photo.context.getColor(R.color.part_chooser_chosen) else Color.TRANSPARENT)
            // CENTER_CROP maps to a center crop, and every other photoStyle falls back to fit
            // center.
            val options = (if (photoStyle == ImageScaleType.CENTER_CROP) RequestOptions.centerCropTransform() else RequestOptions.fitCenterTransform())
                .let { if (useCircularPhotos()) it.circleCrop() else it }
                .placeholder(R.drawable.placeholder_no_photo)
            // Binding the request to the fragment ties the load to the fragment's lifecycle.
            Glide.with(this@ChooserItemsBase)
                .load(if (isTheme) null else item.part().photo().orNull()?.let { DocumentUrls.filePathOrUrl(it.asDocument()) })
                .apply(options)
                .into(photo)
            // The configuration id is read when the item is tapped, not when it is bound.
            holder.itemView.setOnClickListener { chooserController?.choose(item, navigationItem.configurationId()) }
        }
    }
}
