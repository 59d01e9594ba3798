package com.talrerel.quadenix.android.interfaces.controllers

import app.photo.listener.PhotoClickListener
import com.talrerel.quadenix.android.activities.fragments.BaseFragment
import com.talrerel.quadenix.core.model.objects.server.Photo

/**
 * The configurator's album tool: the photos of the configuration shown; a tap on one is told to it.
 */
interface ToolAlbumController : ControllerBase, PhotoClickListener {
    /** Set once the album was attached, for the controller outlives its screens. */
    var attached: Boolean

    fun attach(mode: BaseFragment.DisplayMode)

    fun photos(): List<Photo>
}
