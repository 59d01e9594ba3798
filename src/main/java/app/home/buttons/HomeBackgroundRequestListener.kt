/*
 * A Glide listener for the home background image: once the drawable is ready, it passes the
 * default background view to onImageLoaded.
 */
package app.home.buttons

import android.graphics.drawable.Drawable
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.talrerel.quadenix.android.util.onImageLoaded

/** The default background's colour gives way to its image once loaded. */
class HomeBackgroundRequestListener(private val holder: HomeFragmentViewHolder) : RequestListener<Drawable> {
    override fun onResourceReady(resource: Drawable, model: Any, target: Target<Drawable>, dataSource: DataSource, isFirstResource: Boolean): Boolean {
        onImageLoaded(holder.defaultBackground)
        // It returns false in both cases, so Glide still puts the image, or the error, on the
        // target itself.
        return false
    }

    override fun onLoadFailed(e: GlideException?, model: Any, target: Target<Drawable>, isFirstResource: Boolean) = false
}
