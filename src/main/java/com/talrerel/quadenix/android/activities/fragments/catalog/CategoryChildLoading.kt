/*
 * Loads category children for the catalogue's grids and sets how their photos scale.
 * SearchChildrenMapper turns a list of categories into a stream of their furniture. That stream is
 * filtered by the search and the display rule, and rooms are left out. ChildrenLoader subscribes
 * to a stream of children and collects each one into a list the caller owns. When the stream
 * completes, it hands that whole list to the grid's adapter. displaySettings returns fit-centre
 * scaling whatever catalogue or category it gets.
 */
package com.talrerel.quadenix.android.activities.fragments.catalog

import app.photo.adapter.CategoryChildAdapter
import com.google.common.base.Optional
import com.talrerel.quadenix.android.activities.controllers.CatalogControllerImpl
import com.talrerel.quadenix.core.images.ImageScaleType
import com.talrerel.quadenix.core.controller.reporting.CrashReport
import com.talrerel.quadenix.core.datalayer.DataLayer
import com.talrerel.quadenix.core.datalayer.cached.FurnitureData
import com.talrerel.quadenix.core.model.objects.runtime.search.generic.furnitures.FurnitureSearch
import com.talrerel.quadenix.core.model.objects.server.Catalog
import com.talrerel.quadenix.core.model.objects.server.Category
import com.talrerel.quadenix.core.model.objects.server.CategoryChild
import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers
import org.reactivestreams.Publisher
import kotlin.jvm.internal.Ref

/** How the catalogue's grids show their photos: whole. */
fun displaySettings(catalog: Catalog, category: Category?) = ImageScaleType.FIT_CENTER

/**
 * Loads a grid's children off the main thread into the list, then gives them to the grid's
 * adapter; the loading view hides when they come, or on an error.
 */
class ChildrenLoader(
    fragment: CatalogCategoryChildFragment,
    private val holder: CatalogCategoryChildFragment.FurnitureViewHolder,
    private val children: Flowable<CategoryChild>,
    private val list: ArrayList<CategoryChild>,
    private val loaded: Ref.BooleanRef
) : () -> Disposable {
    /**
     * Subscribing starts the load, and the returned Disposable is the caller's to dispose. The
     * work runs on the io scheduler, but every callback runs on the main thread, so the list and
     * the adapter are only touched there. Children are appended to whatever the list already
     * holds.
     */
    override fun invoke(): Disposable = children
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe({ list.add(it) }, {
            // On error, the children already added stay in the list, the adapter is not given
            // them, and loaded stays false.
            holder.loadingView.hide()
            CrashReport.report(it).event.send()
        }, {
            // Only completion marks the load as done. The adapter gets the same list instance that
            // was filled, and it must be a CategoryChildAdapter or the cast throws.
            loaded.element = true
            (holder.recycler.adapter as CategoryChildAdapter).setFurnitures(list)
        })
}

/** The furniture of the categories that match the search, without the rooms. */
class SearchChildrenMapper(
    private val fragment: CatalogCategoryChildFragment,
    private val search: Optional<FurnitureSearch>,
    private val rule: FurnitureData.DisplayableRule
) : Function<List<Category>, Publisher<CategoryChild>> {
    override fun apply(categories: List<Category>): Publisher<CategoryChild> {
        // Throws if the fragment has no target controller or if that controller is not a
        // CatalogControllerImpl. The controller supplies the parametric information that narrows
        // the children.
        val controller = fragment.controllers().get(fragment.targetController()!!) as CatalogControllerImpl
        return DataLayer.furnitures().getChildrenOfCategories(
            categories, search, controller.parametricInformation(), rule, FurnitureData.RoomsMode.EXCLUDE_ROOMS
        ).cast(CategoryChild::class.java)
    }
}
