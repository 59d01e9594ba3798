/*
 * Shows photos as recycler items, each loaded through Glide from a local file or a URL. Callers
 * build items with createItem, which pairs a photo's index with its location. Binding sizes each
 * cell from the adapter's settings and loads the image with options chosen by photoStyle and
 * quality. A click is passed to every registered listener with the location string and the
 * position. The elevation given at construction picks both the layout and the card elevation,
 * using the same 0.5 threshold.
 */
package app.photo.adapter

import android.graphics.Bitmap
import android.util.Pair
import android.view.View
import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment
import app.photo.adapter.PhotoAdapter.PhotoItem
import app.photo.listener.PhotoClickListener
import com.talrerel.quadenix.android.util.ViewStyler
import com.talrerel.quadenix.android.util.ViewStyler.StyleableView
import com.talrerel.quadenix.android.util.recycler.ItemAdapter
import com.talrerel.quadenix.android.util.recycler.AbstractItem
import com.talrerel.quadenix.android.util.recycler.AbstractViewHolder
import app.files.DocumentUrls
import com.talrerel.quadenix.core.images.ImageScaleType
import app.util.CollectionUtils
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy
import com.bumptech.glide.request.RequestOptions
import com.google.android.gms.internal.measurement.AppHelpers
import com.talrerel.quadenix.android.optimumambiance.R
import com.talrerel.quadenix.android.util.views.TalrerelImageView
import com.talrerel.quadenix.core.model.objects.server.Photo
import eu.davidea.flexibleadapter.FlexibleAdapter
import eu.davidea.viewholders.FlexibleViewHolder
import java.lang.ref.WeakReference
import java.util.HashMap
import java.util.HashSet

class PhotoAdapter(fragment: Fragment, private val elevation: Float) : ItemAdapter<PhotoItem>() {

    companion object {
        /**
         * Holds one options set per scale type, built once and shared by all adapters: the app's
         * base options for that type, plus the no-photo placeholder and default downsampling.
         */
        private val GLIDE_OPTIONS = HashMap<ImageScaleType, RequestOptions>()

        init {
            for (scaleType in ImageScaleType.values()) {
                GLIDE_OPTIONS.put(
                    scaleType,
                    AppHelpers.glideOptions(scaleType).placeholder(R.drawable.placeholder_no_photo).downsample(DownsampleStrategy.DEFAULT)
                )
            }
        }

        /**
         * Uses the same threshold as getLayoutResInternal, so setting the card elevation and
         * picking the layout stay in step; an elevation of exactly 0.5 counts as none.
         */
        private fun useElevation(photoAdapter: PhotoAdapter): Boolean {
            return photoAdapter.elevation > 0.5f
        }
    }

    init {
        // The fragment is held weakly so the adapter does not keep it alive.
        contextRef = WeakReference(fragment)
    }

    val listeners = HashSet<PhotoClickListener>()
    /**
     * Cell size in pixels along the list's axis; 0 or less keeps the layout's own size.
     */
    var itemSize = 0
    var style: ViewStyler.Style? = null
    /**
     * Only RGB_565 decodes as RGB_565; any other config decodes as ARGB_8888.
     */
    var quality = Bitmap.Config.RGB_565
    var photoStyle = ImageScaleType.FIT_CENTER
    var touchFeedback = true
    /**
     * Chooses the dimension itemSize sets: width when true, height otherwise.
     */
    var horizontal = false

    /** Whether every photo is [imageHeight] high. */
    var useFixedHeight = false
    var imageHeight = 0

    /** Whether the photos' captions show; the photos of this list have none. */
    var showCaptions = false

    override fun onItemClickInternal(item: PhotoItem, position: Int): Boolean {
        for (listener in this.listeners) {
            // Listeners get the location string built in createItem, not the Photo, together with
            // the position.
            listener.onPhotoClick(item.content().second, position)
        }
        return false
    }

    fun createItem(index: Int, photo: Photo): PhotoItem {
        // The photo's local file once downloaded, else its URL.
        return PhotoItem(PhotoPair(index, DocumentUrls.filePathOrUrl(photo.asDocument())))
    }

    inner class ViewHolder(itemView: View, adapter: FlexibleAdapter<*>) : AbstractViewHolder(itemView, adapter) {
        internal val photo: TalrerelImageView by CollectionUtils.unsafeLazy { itemView.findViewById<View>(R.id.item_simple_photo_photo) as TalrerelImageView }
        internal val touchFeedback: View by CollectionUtils.unsafeLazy { itemView.requireViewById<View>(R.id.item_selection) }
    }

    /**
     * Ordering, equality and hash use only the index, so PhotoPair(3, "a") equals PhotoPair(3,
     * "b"); the location is ignored.
     */
    class PhotoPair(first: Int, second: String) : Pair<Int, String>(first, second), Comparable<PhotoPair> {
        override fun compareTo(other: PhotoPair): Int {
            return if (this.first < other.first) -1 else if (this.first == other.first) 0 else 1
        }

        override fun equals(other: Any?): Boolean {
            // Requires an exact class match, so an instance of a subclass never equals a
            // PhotoPair.
            return other != null && other.javaClass == PhotoPair::class.java && this.first == (other as PhotoPair).first
        }

        override fun hashCode(): Int {
            return this.first
        }
    }

    inner class PhotoItem(photo: PhotoPair) : AbstractItem<PhotoPair>(photo) {

        override fun bindViewHolderInternal(adapter: FlexibleAdapter<*>, holder: FlexibleViewHolder, position: Int, payloads: MutableList<Any?>) {
            val holder = holder as ViewHolder
            val url = content().second
            // Visibility is set on every bind because a recycled holder may still carry an earlier
            // item's state.
            holder.touchFeedback.visibility = if (touchFeedback) View.VISIBLE else View.GONE
            if (itemSize > 0) {
                val layoutParams = holder.itemView.layoutParams
                if (horizontal) {
                    layoutParams.width = itemSize
                } else {
                    layoutParams.height = itemSize
                }
                // Reassigning the params makes the view take the new size.
                holder.itemView.layoutParams = layoutParams
            }
            // Runs after the itemSize step, so in vertical lists imageHeight wins: itemSize 200
            // with imageHeight 150 gives a cell 150 high. In horizontal lists this sets the height
            // while itemSize sets the width.
            if (useFixedHeight) {
                holder.itemView.layoutParams = holder.itemView.layoutParams.also { it.height = imageHeight }
            }

            holder.photo
                .set(
                    glide(holder.photo.context)
                        .load(url)
                        .apply(
                            GLIDE_OPTIONS[photoStyle]!!.format(
                                if (this@PhotoAdapter.quality === Bitmap.Config.RGB_565)
                                    DecodeFormat.PREFER_RGB_565
                                else
                                    DecodeFormat.PREFER_ARGB_8888
                            )
                        )
                )
        }

        /**
         * Both holder factories build the same ViewHolder; only createViewHolderInternal applies
         * elevation and style.
         */
        override fun createEmptyViewHolderInternal(adapter: FlexibleAdapter<*>, itemView: View): FlexibleViewHolder {
            return ViewHolder(itemView, adapter)
        }

        override fun createViewHolderInternal(adapter: FlexibleAdapter<*>, itemView: View): FlexibleViewHolder {
            val elevated = useElevation(this@PhotoAdapter)
            val holder = ViewHolder(itemView, adapter)
            // Elevation is applied once when the holder is created, not on each bind, because it
            // is the same for every item.
            if (elevated) {
                (itemView as CardView).setCardElevation(this@PhotoAdapter.elevation)
            }
            style?.let {
                // Padding on each side is four times the style's border width; a border of 2 gives
                // padding of 8.
                val padding = it.borderWidth * 4
                itemView.setPadding(padding, padding, padding, padding)
                // Only views that implement StyleableView get the style itself; other views get
                // just the padding.
                if (itemView is StyleableView) {
                    ViewStyler.applyStyle(itemView, it)
                }
            }
            return holder
        }

        override fun getLayoutResInternal(): Int {
            // Same threshold as useElevation: 0.5 or less picks the flat layout.
            return if (elevation > 0.5f)
                R.layout.item_simple_photo_elevation
            else
                R.layout.item_simple_photo_noelevation
        }
    }
}
