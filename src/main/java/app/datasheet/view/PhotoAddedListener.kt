package app.datasheet.view

import app.controllers.DefaultAlbumController
import app.photo.listener.PhotoClickListener
import com.talrerel.quadenix.android.activities.fragments.datasheet.FurnitureAlbumFragment

/** Notifies every album view of the received photo position. */
internal class PhotoAddedListener(private val owner: FurnitureAlbumFragment) :
    PhotoClickListener {

    override fun onPhotoClick(realPathToPhoto: String, position: Int) {
        // Throws if photoAdapter is null or not a DefaultAlbumController.
        val albumView = owner.photoAdapter!! as DefaultAlbumController
        for (photoView in albumView.albumViews.snapshot()) {
            photoView.onPhotoAdded(position)
        }
    }
}
