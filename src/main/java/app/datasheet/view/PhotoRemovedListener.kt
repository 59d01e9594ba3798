/*
 * Reloads the album of a FurnitureAlbumFragment whenever a photo click is reported, ignoring the
 * photo path and index.
 */
package app.datasheet.view

import app.controllers.DefaultAlbumController
import app.photo.listener.PhotoClickListener
import com.talrerel.quadenix.android.activities.fragments.datasheet.FurnitureAlbumFragment

/** PhotoClickListener refreshing the fragment's album. */
internal class PhotoRemovedListener(
    private val owner: FurnitureAlbumFragment,
    albumView: FurnitureAlbumFragment.FurnitureAlbumView
) : PhotoClickListener {

    /**
     * Throws if the owner's controller is null or is not a DefaultAlbumController.
     */
    override fun onPhotoClick(realPathToPhoto: String, index: Int) {
        (owner.controller!! as DefaultAlbumController).refreshAlbum()
    }
}
