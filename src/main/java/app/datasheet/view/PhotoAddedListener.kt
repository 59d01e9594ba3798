package app.datasheet.view

import app.controllers.DefaultAlbumController
import app.photo.listener.PhotoClickListener
import com.talrerel.quadenix.android.activities.fragments.datasheet.DatasheetFragment

/** Notifies every album view of the received photo position. */
internal class PhotoAddedListener(private val owner: DatasheetFragment) :
    PhotoClickListener {

    override fun onPhotoClick(realPathToPhoto: String, position: Int) {
        // Throws if the controller is null or not a DefaultAlbumController.
        val controller = owner.controller!! as DefaultAlbumController
        for (albumView in controller.albumViews.snapshot()) {
            albumView.onPhotoAdded(position)
        }
    }
}
