/*
 * Drives the configurator's Album tool through its visible button and checks the ToolAlbum
 * fragment that appears. On the default configuration the fragment lists three photos, and a tap
 * on one of them opens a dialog. For furniture 102 it shows its empty view instead. Each test
 * clicks, then idles so the fragment transaction and the loading finish before the fragment is
 * looked up.
 */
package com.talrerel.quadenix.android.activities.fragments.visualization

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.talrerel.quadenix.android.optimumambiance.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowAlertDialog
import testsupport.AppTest
import testsupport.Configurator
import testsupport.Configurator.button
import testsupport.Configurator.idle

class ToolAlbumTest : AppTest() {
    @Test
    fun theAlbumShowsThePhotosOfTheConfigurationAndATapShowsOne() {
        val activity = Configurator.open().get()
        button(activity.requireViewById<View>(R.id.content_frame), "Album").performClick()
        idle()
        val album = activity.supportFragmentManager.fragments.filterIsInstance<ToolAlbum>().single()
        val photos = album.requireView().requireViewById<RecyclerView>(R.id.recycler)
        // The expected count of three comes from the sample catalogue's default furniture, and the
        // tap below on child 1 relies on that count.
        assertEquals(3, photos.adapter!!.itemCount)
        photos.getChildAt(1).performClick()
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing)
    }

    @Test
    fun theAlbumOfAFurnitureWithoutPhotosSaysSo() {
        val activity = Configurator.open(102).get()
        button(activity.requireViewById<View>(R.id.content_frame), "Album").performClick()
        idle()
        val album = activity.supportFragmentManager.fragments.filterIsInstance<ToolAlbum>().single()
        assertEquals(View.VISIBLE, album.requireView().requireViewById<View>(android.R.id.empty).visibility)
    }
}
