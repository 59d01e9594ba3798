/*
 * Shows the album photos of a datasheet's furniture in a fullscreen pager, with previous and next
 * arrows over it. onAttach must run before onCreateView: it reaches the datasheet controller
 * through the catalog controller and registers as its listener, and onCreateView then reads that
 * controller's data. onCreateView builds the pager adapter, fills it only if the data is already
 * loaded, and opens on the position given to newInstance. onDatasheetReady refills the adapter
 * when the data arrives later. Page changes and adapter data changes both run updateArrows, which
 * keeps each arrow's shown flag in step with the page.
 */
package com.talrerel.quadenix.android.activities.fragments.datasheet

import android.content.Context
import android.database.DataSetObserver
import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.InnersenseViewPager
import androidx.viewpager.widget.ViewPager
import com.talrerel.quadenix.android.activities.fragments.BaseFragment
import com.talrerel.quadenix.android.adapters.SimplePhotoAdapterPager
import com.talrerel.quadenix.android.interfaces.controllers.ControllerBase
import app.datasheet.view.PhotoRemovedListener
import app.datasheet.view.ShowAlbumClickListener
import app.glide.request.AnimationType
import app.viewmanagers.albums.AlbumArrows
import com.talrerel.quadenix.android.activities.controllers.CatalogControllerImpl
import com.talrerel.quadenix.android.interfaces.controllers.datasheet.DatasheetBaseListener
import com.talrerel.quadenix.android.interfaces.controllers.datasheet.DatasheetController
import com.talrerel.quadenix.android.optimumambiance.R
import com.talrerel.quadenix.android.util.views.FragmentViewContent
import com.talrerel.quadenix.core.images.ImageScaleType

class FurnitureAlbumFragment : BaseFragment<FurnitureAlbumFragment.FurnitureAlbumView>(), DatasheetBaseListener {
    /**
     * Null until onCreateView builds it, so onDatasheetReady does nothing before the view exists.
     */
    internal var photoAdapter: SimplePhotoAdapterPager? = null
    internal var controller: DatasheetController? = null

    /** The arrows over the pager, made with its views. */
    internal var arrows: AlbumArrows? = null

    /** Whether each arrow is shown, so that it fades only when that changes. */
    private var previousShown = false
    private var nextShown = false

    /**
     * Returns with no change if there is no adapter yet, the controller was cleared in onDetach,
     * or the data is not loaded; otherwise it resets the adapter and then gives it the album
     * photos.
     */
    override fun onDatasheetReady() {
        val photoAdapter = photoAdapter ?: return
        val controller = controller ?: return
        val albumData = controller.data
        if (!albumData.isLoaded()) return
        with(photoAdapter) {
            reset()
            setPhotos(controller.data.configuration!!.furniture().albumPhotos())
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // The target comes from the arguments filled in newInstance, and the cast throws if that
        // controller is not a CatalogControllerImpl.
        controller = controllers().get(targetController()!!)
            .let { (it as CatalogControllerImpl).datasheetController() }
        // Paired with the removal in onDetach, so the controller stops calling onDatasheetReady on
        // a detached fragment.
        controller!!.listeners.add(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflateView(inflater, container, savedInstanceState, R.layout.fragment_fullscreen_album).also { content ->
            withViews {
                content.setOnClickListener(ShowAlbumClickListener(this@FurnitureAlbumFragment))

                val adapter = SimplePhotoAdapterPager().apply {
                    photoStyle = ImageScaleType.FIT_CENTER
                    quality = Bitmap.Config.ARGB_8888
                    shouldAnimate = false
                }
                // If the data is not loaded yet, the pager starts empty and onDatasheetReady fills
                // it once the data is ready.
                if (controller!!.data.isLoaded()) adapter.setPhotos(controller!!.data.configuration!!.furniture().albumPhotos())
                adapter.addListener(PhotoRemovedListener(this@FurnitureAlbumFragment, this))
                pager.adapter = adapter
                photoAdapter = adapter

                // This runs after the pager has its adapter; 0 is the pager's own starting page,
                // so only other values are set. For example, 3 opens on the fourth photo.
                val initialPosition = arguments!!.getInt(INITIAL_POSITION_KEY, 0)
                if (initialPosition != 0) {
                    pager.currentItem = initialPosition
                }

                // The arrows start hidden (bindViews hides both) and show at once for the page shown
                // first; then they fade as the page or the photos change, and a tap on one turns
                // the page.
                arrows = AlbumArrows(
                    targetController()!!, content, R.id.fragment_fullscreen_album_next, R.id.fragment_fullscreen_album_previous
                ).apply {
                    bindViews(savedInstanceState)
                    val listener = object : AlbumArrows.ArrowListener {
                        override fun onPreviousClicked() {
                            pager.currentItem = pager.currentItem - 1
                        }

                        override fun onNextClicked() {
                            pager.currentItem = pager.currentItem + 1
                        }
                    }
                    previousIcon?.setOnClickListener { listener.onPreviousClicked() }
                    nextIcon?.setOnClickListener { listener.onNextClicked() }
                }
                // Both flags start false to match the hidden arrows, so the first update only
                // shows what differs. On page 0 of 3 photos, previous stays hidden and next is
                // shown at once.
                previousShown = false
                nextShown = false
                updateArrows(AnimationType.INSTANT)
                pager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
                    override fun onPageSelected(position: Int) = updateArrows(AnimationType.ANIMATE)
                })
                // Runs whenever the adapter reports a data change, such as the photos set by
                // onDatasheetReady, since the last page index moves with the count.
                adapter.registerDataSetObserver(object : DataSetObserver() {
                    override fun onChanged() = updateArrows(AnimationType.ANIMATE)
                })
            }
        }
    }

    /** No previous arrow on the first page, no next arrow on the last. */
    private fun updateArrows(animType: AnimationType) = withViews {
        // Null until onCreateView creates the arrows.
        val arrows = arrows ?: return@withViews
        val previous = pager.currentItem > 0
        val next = pager.currentItem < pager.adapter!!.count - 1
        if (previous != previousShown) {
            if (previous) arrows.showPreviousIcon(animType) else arrows.hidePreviousIcon(animType)
            previousShown = previous
        }
        if (next != nextShown) {
            if (next) arrows.showNextIcon(animType) else arrows.hideNextIcon(animType)
            nextShown = next
        }
    }

    /**
     * Saves the arrows' state into the bundle that bindViews receives when the view is made again.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        arrows?.onSaveInstanceState(outState)
    }

    override fun onDetach() {
        controller?.let {
            it.removeListener(this)
        }
        // Clearing the controller makes any later onDatasheetReady return early.
        controller = null
        super.onDetach()
    }

    override fun createViewInternal(root: View) = FurnitureAlbumView(root)

    class FurnitureAlbumView(root: View) : FragmentViewContent(root) {
        internal val pager: InnersenseViewPager by lazy { findView(R.id.fragment_fullscreen_album_pager) as InnersenseViewPager }
    }

    companion object {
        private const val INITIAL_POSITION_KEY = "INITIAL_POSITION_KEY"

        /**
         * Uses drawer mode when the target controller is in the drawer; the position is read back
         * in onCreateView.
         */
        fun newInstance(targetController: ControllerBase.CatalogVisualization, initialPosition: Int) = FurnitureAlbumFragment().apply {
            arguments = Bundle().apply {
                BaseFragment.fillArguments(
                    this,
                    if (targetController.isInDrawer()) BaseFragment.DisplayMode.DRAWER else BaseFragment.DisplayMode.NORMAL,
                    targetController
                )
                putInt(INITIAL_POSITION_KEY, initialPosition)
            }
        }
    }
}
