/*
 * Serves the album tool from the configurator's banner configuration and shows a tapped photo in a
 * dialog.
 */
package com.talrerel.quadenix.android.activities.controllers

import android.app.AlertDialog
import android.widget.ImageView
import app.analytics.ConfiguratorSettings
import app.controller.configurator.ConfiguratorControllerImpl
import com.bumptech.glide.Glide
import com.talrerel.quadenix.android.activities.fragments.BaseFragment
import com.talrerel.quadenix.android.interfaces.controllers.ControllerBase
import com.talrerel.quadenix.android.interfaces.controllers.ToolAlbumController
import com.talrerel.quadenix.core.controller.controllers.BaseControllerImpl
import com.talrerel.quadenix.core.model.objects.server.Photo

/**
 * The configurator's album tool: the album photos of the furniture of the configuration shown; a
 * photo tapped shows in full.
 */
class ToolAlbumControllerImpl(instanceKey: ControllerBase.ControllerInstanceKey) : BaseControllerImpl(instanceKey), ToolAlbumController {
    override fun attach(mode: BaseFragment.DisplayMode) = setMode(mode)

    /**
     * Empty when the configurator controller is not a ConfiguratorControllerImpl, has no banner
     * configuration, or that configuration has no furniture; otherwise it is the furniture's album
     * photos.
     */
    override fun photos(): List<Photo> =
        (ConfiguratorSettings.controller() as? ConfiguratorControllerImpl)?.bannerConfiguration()
            ?.takeIf { it.hasFurniture() }?.furniture()?.albumPhotos().orEmpty()

    override fun onPhotoClick(realPathToPhoto: String, position: Int) {
        // A fresh ImageView with adjustViewBounds, so the photo keeps its aspect ratio; Glide
        // loads the path into it while the dialog is shown, and OK closes the dialog.
        val photo = ImageView(context()).apply { adjustViewBounds = true }
        Glide.with(context()).load(realPathToPhoto).into(photo)
        AlertDialog.Builder(context()).setView(photo).setPositiveButton(android.R.string.ok, null).show()
    }
}
