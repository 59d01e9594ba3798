package app.photo.listener

/** Told of a tap on a photo of a list. */
interface PhotoClickListener {
    /** The photo's path or URL, and its position in the list. */
    fun onPhotoClick(realPathToPhoto: String, position: Int)
}
