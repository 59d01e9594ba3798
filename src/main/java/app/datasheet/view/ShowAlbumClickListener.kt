/*
 * Reloads the album of a FurnitureAlbumFragment on any click, whatever view was clicked.
 */
package app.datasheet.view

import android.view.View
import app.controllers.DefaultAlbumController
import com.talrerel.quadenix.android.activities.fragments.datasheet.FurnitureAlbumFragment

/** Refreshes the fragment's album on click. */
internal class ShowAlbumClickListener(private val owner: FurnitureAlbumFragment) : View.OnClickListener {

    /**
     * Throws if the controller is null or is not a DefaultAlbumController.
     */
    override fun onClick(v: View?) {
        (owner.controller!! as DefaultAlbumController).refreshAlbum()
    }
}
