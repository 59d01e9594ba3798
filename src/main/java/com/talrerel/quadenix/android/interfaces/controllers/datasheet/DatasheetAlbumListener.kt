package com.talrerel.quadenix.android.interfaces.controllers.datasheet

/** A view that shows the datasheet's album over it. */
interface DatasheetAlbumListener {
    /** Opens the full-screen album at this photo. */
    fun openAlbum(initialPosition: Int)

    fun closeAlbum()

    /** A photo of the datasheet's album was picked: the album opens at it. */
    fun onPhotoAdded(position: Int) = openAlbum(position)
}
