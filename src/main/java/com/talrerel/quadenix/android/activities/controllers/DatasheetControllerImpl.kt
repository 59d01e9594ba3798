package com.talrerel.quadenix.android.activities.controllers

import app.controllers.DefaultAlbumController
import com.talrerel.quadenix.android.activities.fragments.BaseFragment
import com.talrerel.quadenix.android.adapters.FurnitureDescriptionAdapter.FurnitureDescViews
import com.talrerel.quadenix.android.interfaces.controllers.ControllerBase
import com.talrerel.quadenix.android.interfaces.controllers.datasheet.DatasheetBaseListener
import com.talrerel.quadenix.android.interfaces.controllers.datasheet.DatasheetController
import com.talrerel.quadenix.core.controller.reporting.CrashReport
import com.talrerel.quadenix.core.controller.utils.SubscriptionHelper
import com.talrerel.quadenix.core.datalayer.DataLayer
import com.talrerel.quadenix.core.model.enums.furniture.FurnitureDescTabs
import com.talrerel.quadenix.core.model.objects.runtime.Configuration
import com.talrerel.quadenix.core.model.objects.runtime.ParametricInformation
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * The datasheet of a catalogue: loads its furniture off the main thread, and keeps the
 * configuration and the rows shown until another furniture is loaded.
 */
class DatasheetControllerImpl(override val mode: ControllerBase.CatalogVisualization) : DefaultAlbumController(), DatasheetController {
    override var attached = false
    override val listeners = ListenerSet<Any>()
    override val data = DatasheetController.Datasheet()
    private val subscriptions = SubscriptionHelper()

    /** Where the datasheet shows, as the first fragment attached it. */
    var placement = BaseFragment.DisplayMode.NORMAL
        private set

    override fun attach(mode: BaseFragment.DisplayMode) {
        placement = mode
    }

    /** The previous datasheet is dropped at once; the listeners are told when this one is loaded. */
    override fun load(furnitureId: Long, parametricInformation: ParametricInformation?) {
        data.configuration = null
        data.views = emptyList()
        subscriptions.add(this) {
            DataLayer.furnitures().getByIds(listOf(furnitureId)).firstOrError()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ furniture ->
                    val configuration = Configuration(furniture, furniture.catalog(), false, true, true)
                    configuration.setParametricInformation(parametricInformation)
                    data.views = rowsOf(configuration)
                    data.configuration = configuration
                    for (listener in listeners.snapshot()) (listener as? DatasheetBaseListener)?.onDatasheetReady()
                }, { CrashReport.report(it).event.send() })
        }
    }

    override fun removeListener(listener: Any) {
        listeners.remove(listener)
    }

    override fun requestCloseAlbum() = refreshAlbum()

    /**
     * The album when the furniture has photos, its details, the more details when it has any, and
     * the full description when it has a description or a collection; a divider between two rows.
     */
    private fun rowsOf(configuration: Configuration): List<FurnitureDescViews> {
        val furniture = configuration.furniture()
        val tabs = ArrayList<FurnitureDescTabs>()
        if (furniture.albumPhotos().isNotEmpty()) tabs.add(FurnitureDescTabs.ALBUM)
        tabs.add(FurnitureDescTabs.DETAILS)
        if (furniture.detailsCount() > 0) tabs.add(FurnitureDescTabs.DETAILS_MORE)
        if (furniture.description().isPresent || configuration.hasCollection()) tabs.add(FurnitureDescTabs.FULL_DESC)
        val rows = ArrayList<FurnitureDescViews>()
        for (tab in tabs) {
            if (rows.isNotEmpty()) rows.add(FurnitureDescViews(FurnitureDescTabs.DIVIDER))
            rows.add(FurnitureDescViews(tab))
        }
        return rows
    }
}
