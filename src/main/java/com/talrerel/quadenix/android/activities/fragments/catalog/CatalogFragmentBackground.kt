/*
 * Shows a catalogue background fragment holding either a photo loaded by URL with Glide or a
 * drawable resource. The companion's show functions pack that choice into the fragment's arguments
 * and replace whatever sits in the background container, skipping the swap when the current
 * background already has the same URL and drawable.
 */
package com.talrerel.quadenix.android.activities.fragments.catalog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.annotation.DrawableRes
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import app.glide.request.AnimationDirection
import com.bumptech.glide.Glide
import com.talrerel.quadenix.android.optimumambiance.R

/**
 * The background of the catalogue: a photo by its URL, or a drawable, behind the catalogue's
 * screens.
 */
class CatalogFragmentBackground : Fragment() {

    /**
     * A URL, when present, wins over any drawable; the view is a single ImageView that fills its
     * area by center-cropping.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val image = ImageView(inflater.context)
        image.scaleType = ImageView.ScaleType.CENTER_CROP
        val url = arguments?.getString(URL)
        if (url != null) Glide.with(image).load(url).into(image) else image.setImageResource(drawable())
        return image
    }

    /** The drawable shown, 0 for a photo. */
    fun drawable() = arguments?.getInt(DRAWABLE) ?: 0

    fun url(): String? = arguments?.getString(URL)

    companion object {
        private const val URL = "URL"
        private const val DRAWABLE = "DRAWABLE"

        fun show(manager: FragmentManager, url: String?, direction: AnimationDirection?) =
            show(manager, Bundle().apply { putString(URL, url) }, direction)

        fun show(manager: FragmentManager, @DrawableRes drawable: Int, direction: AnimationDirection?) =
            show(manager, Bundle().apply { putInt(DRAWABLE, drawable) }, direction)

        /** A new background fades in while the navigation moves; the first one shows at once. */
        private fun show(manager: FragmentManager, arguments: Bundle, direction: AnimationDirection?) {
            val current = manager.findFragmentById(R.id.fragment_catalog_background) as? CatalogFragmentBackground
            // Example: for a URL background, neither bundle holds DRAWABLE, so both sides read 0
            // and the match rests on the URL alone.
            if (current != null && current.url() == arguments.getString(URL) && current.drawable() == arguments.getInt(DRAWABLE)) return
            val transaction = manager.beginTransaction()
            // Any non-null direction gives the same fade; its value is not read.
            if (direction != null) transaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
            // commitAllowingStateLoss lets the replace go through even after the activity's state
            // has been saved.
            transaction.replace(R.id.fragment_catalog_background, CatalogFragmentBackground().also { it.arguments = arguments })
                .commitAllowingStateLoss()
        }
    }
}
