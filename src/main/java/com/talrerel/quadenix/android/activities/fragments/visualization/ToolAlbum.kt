/*
 * Shows the photos of a ToolAlbumController as a grid in a recycler, with an empty view. onAttach
 * fetches the controller and sets it up only once. onCreate then builds the adapter with the
 * controller as a listener, so it relies on onAttach running first. The adapter lives with the
 * fragment, while onCreateView binds a new recycler to it each time the view is made.
 * refreshContent and updateContent rebuild the whole item list from the controller's current
 * photos.
 */
package com.talrerel.quadenix.android.activities.fragments.visualization

import android.content.Context
import android.graphics.Bitmap
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.talrerel.quadenix.android.activities.fragments.BaseFragment
import app.photo.adapter.PhotoAdapter as SimplePhotoAdapterRecycler
import com.talrerel.quadenix.android.interfaces.controllers.ControllerBase
import com.talrerel.quadenix.android.interfaces.controllers.ToolAlbumController
import com.talrerel.quadenix.android.optimumambiance.R
import com.talrerel.quadenix.android.util.recycler.RecyclerHelper
import com.talrerel.quadenix.android.util.views.FragmentViewContent
import com.talrerel.quadenix.core.controller.application.ControllerApp
import com.talrerel.quadenix.core.images.ImageScaleType

class ToolAlbum() :
    BaseFragment<ToolAlbum.AlbumView>() {

    // region Attributes
    private var controller: ToolAlbumController? = null
    /**
     * Created in onCreate, so it is kept when the view is destroyed and made again.
     */
    private var adapter: SimplePhotoAdapterRecycler? = null
    // endregion

    class AlbumView(root: View) : FragmentViewContent(root) {
        lateinit var recycler: RecyclerView
        lateinit var emptyView: View

        /**
         * Called through bindViewContent in onCreateView, before withViews reads these lateinit
         * fields.
         */
        override fun bindViews(savedInstanceState: Bundle?) {
            recycler = findView(R.id.recycler) as RecyclerView
            emptyView = findView(android.R.id.empty)
        }
    }

    /**
     * Each photo becomes an item carrying its list index; the items replace the adapter's. Needs a
     * view, controller and adapter, so call it only between onCreateView and onDetach.
     */
    fun updateContent() {
        // For example, photos [a, b] become items (0, a) and (1, b).
        withViewContent {
            controller!!.photos()
                .mapIndexed { index, photo -> adapter!!.createItem(index, photo) }
                .let { items ->
                    adapter!!.updateItems(items)
                }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The cast throws if the target is not a ToolAlbumController. The attached flag sits on
        // the controller, so a later fragment using the same controller skips attach.
        controller = (controllers().get(targetController()!!) as ToolAlbumController)
            .also {
                // The controller is only set up once
                if (!it.attached) {
                    it.attach(BaseFragment.DisplayMode.NORMAL)
                    it.attached = true
                }
            }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        adapter = SimplePhotoAdapterRecycler(this, 0f).apply {
            itemSize = resources.getDimensionPixelOffset(R.dimen.configurator_sideview_album_photo_size)
            photoStyle = ImageScaleType.FIT_CENTER
            quality = Bitmap.Config.ARGB_8888
            // controller!! holds here only because onAttach sets the controller before onCreate
            // runs.
            listeners += controller!!
        }
    }

    override fun createViewInternal(root: View) = AlbumView(root)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater
            .inflate(R.layout.fragment_album, container, false)
            .also { bindViewContent(it, savedInstanceState) }
            .also {
                withViews {
                    setupRecycler(
                        RecyclerHelper
                            .grid(recycler, adapter!!, 1)
                            .also {
                                it.shouldAnimate = false
                                // 6dp spacing
                                it.setItemsMargin(
                                    TypedValue.applyDimension(
                                        TypedValue.COMPLEX_UNIT_DIP,
                                        6f,
                                        context.resources.displayMetrics
                                    ).toInt()
                                )
                                it.emptyView = emptyView
                            })
                }
            }
    }

    /** The album shows the photos of the configuration as it is now. */
    override fun refreshContent(vararg refreshables: ControllerApp.Refreshable) = updateContent()

    override fun onDetach() {
        // After this, updateContent would throw on controller!!.
        controller = null
        super.onDetach()
    }

    companion object {
        /**
         * The mode is always NORMAL and the target is always ALBUM, which onAttach resolves to the
         * controller.
         */
        fun newInstance() = ToolAlbum().also { fragment ->
            fragment.arguments = Bundle().also { arguments ->
                BaseFragment.fillArguments(
                    arguments,
                    BaseFragment.DisplayMode.NORMAL,
                    ControllerBase.CatalogVisualization.ALBUM
                )
            }
        }
    }
}
