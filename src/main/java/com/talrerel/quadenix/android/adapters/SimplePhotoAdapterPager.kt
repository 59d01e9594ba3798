/*
 * A PagerAdapter that turns Photo objects into path-or-URL strings and builds one
 * TalrerelImageView per page. Each page is loaded through Glide using the current photoStyle,
 * decode quality and animation flag. These settings are read when a page is built, so a change
 * only affects pages built afterwards. A tap calls every registered PhotoClickListener with the
 * page's path and position.
 */
package com.talrerel.quadenix.android.adapters

import android.graphics.Bitmap
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter
import app.files.DocumentUrls
import app.photo.listener.PhotoClickListener
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DecodeFormat
import com.google.android.gms.internal.measurement.AppHelpers
import com.talrerel.quadenix.android.optimumambiance.R
import com.talrerel.quadenix.android.util.views.TalrerelImageView
import com.talrerel.quadenix.core.images.ImageScaleType
import com.talrerel.quadenix.core.model.objects.server.Photo

/**
 * Photos shown one per page; a tap on a page tells the listeners its photo and position.
 */
class SimplePhotoAdapterPager : PagerAdapter() {
    var photoStyle = ImageScaleType.FIT_CENTER
    /**
     * RGB_565 requests the 16-bit decode, and any other config requests ARGB_8888.
     */
    var quality: Bitmap.Config = Bitmap.Config.RGB_565

    /** Whether a photo fades in when it comes. */
    var shouldAnimate = true

    private val photos = ArrayList<String>()
    /**
     * A set keeps each listener once, in the order it was added.
     */
    private val listeners = LinkedHashSet<PhotoClickListener>()

    /** Shows the photos, after those already set. */
    fun setPhotos(photos: List<Photo>) {
        // Appends without clearing, so call reset first to replace the photos.
        this.photos.addAll(photos.map { DocumentUrls.filePathOrUrl(it.asDocument()) })
        notifyDataSetChanged()
    }

    /** Takes every photo away. */
    fun reset() {
        photos.clear()
        notifyDataSetChanged()
    }

    fun addListener(listener: PhotoClickListener) {
        listeners.add(listener)
    }

    override fun getCount() = photos.size

    /**
     * Each page's key is the view itself, because instantiateItem returns the view it adds.
     */
    override fun isViewFromObject(view: View, item: Any) = view === item

    /** Pages are built again when the photos change. */
    override fun getItemPosition(item: Any) = POSITION_NONE

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val page = TalrerelImageView(container.context)
        val path = photos[position]
        var options = AppHelpers.glideOptions(photoStyle).placeholder(R.drawable.placeholder_no_photo)
            .format(if (quality == Bitmap.Config.RGB_565) DecodeFormat.PREFER_RGB_565 else DecodeFormat.PREFER_ARGB_8888)
        if (!shouldAnimate) options = options.dontAnimate()
        page.set(Glide.with(container.context).load(path).apply(options))
        // The listeners are copied before the loop, so a listener can register another during the
        // call without breaking the iteration.
        page.setOnClickListener { listeners.toList().forEach { it.onPhotoClick(path, position) } }
        container.addView(page, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        return page
    }

    override fun destroyItem(container: ViewGroup, position: Int, item: Any) {
        container.removeView(item as View)
    }
}
