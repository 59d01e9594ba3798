/*
 * Runs the QR code shortcut end to end under Robolectric with the DeviceCamera shadow installed.
 * The home controller's shortcut click starts BarcodeActivity, whose detector reports that it is
 * not operational. Its preview opens the camera once the SurfaceView's holder calls back, and its
 * tracker factory, read by reflection, turns detected codes into navigation. Detections are built
 * by hand and passed through a Play Services MultiProcessor, the path the detector feeds. The last
 * part checks the camera's lifecycle: pause releases it, resume opens a new one, and destroy
 * releases that one and stops its preview.
 */
package com.talrerel.quadenix.android.activities.fragments

import android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK
import android.util.SparseArray
import android.view.SurfaceView
import app.controllers.catalog.HomeControllerImpl
import com.google.android.gms.vision.Detector
import com.google.android.gms.vision.Frame
import com.google.android.gms.vision.MultiProcessor
import com.google.android.gms.vision.barcode.Barcode
import com.talrerel.quadenix.android.activities.BarcodeActivity
import com.talrerel.quadenix.android.activities.MainActivity
import com.talrerel.quadenix.android.activities.splashscreen.SplashScreenActivity.SplashscreenDownloadMode
import com.talrerel.quadenix.android.interfaces.controllers.ControllerBase
import com.talrerel.quadenix.android.optimumambiance.R
import com.talrerel.quadenix.android.util.camera.BarcodeTrackerFactory
import com.talrerel.quadenix.android.util.camera.CameraSourcePreview
import com.talrerel.quadenix.core.controller.utils.ConfiguratorNavigation
import com.talrerel.quadenix.core.model.objects.server.HomePageShortcut
import com.talrerel.quadenix.core.model.objects.server.HomePageShortcut.ShortcutType
import com.vendor.suite.android.activities.ConfiguratorActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import testsupport.AppTest
import testsupport.Catalogue
import testsupport.Configurator.idle
import testsupport.DeviceCamera

@Config(shadows = [DeviceCamera::class])
class BarCodeFragmentTest : AppTest() {
    @Test
    fun qrCodesShortcutScansCodesThatOpenTheirFurniture() {
        // Installs a single back-facing camera before any activity is built, so the preview has a
        // device to open.
        DeviceCamera.install(CAMERA_FACING_BACK)
        val main = Robolectric.buildActivity(MainActivity::class.java, Catalogue.start(SplashscreenDownloadMode.REQUIRED)).setup()
        idle()
        (main.get().controllers.get(ControllerBase.CatalogVisualization.HOME) as HomeControllerImpl)
            .onHomeShortcutClicked(HomePageShortcut(9, ShortcutType.QR_CODES, null, null, 0.0, 0.0))
        val screen = Robolectric.buildActivity(BarcodeActivity::class.java, shadowOf(main.get()).nextStartedActivity).setup()
        idle()
        val activity = screen.get()
        // the detector's module is not on this machine: not operational
        assertEquals("Something went wrong.", ShadowToast.getTextOfLatestToast())
        // the preview starts once its surface is there
        val surface = activity.requireViewById<CameraSourcePreview>(R.id.fragment_barcode_preview).getChildAt(0) as SurfaceView
        val holder = shadowOf(surface).fakeSurfaceHolder
        // Every callback registered on the fake surface holder is told surfaceCreated by hand.
        // Only after that does the preview start the camera that DeviceCamera.last returns.
        holder.callbacks.forEach { it.surfaceCreated(holder) }
        idle()
        val camera = DeviceCamera.last!!
        assertTrue(camera.isPreviewing)

        // the tracker factory's trackers, fed as the detector feeds them
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.content_frame) as BarCodeFragment
        // The factory is the fragment's private field trackerFactory, read by reflection. Building
        // a MultiProcessor over it reproduces how detections reach one tracker per barcode id.
        val factory = BarCodeFragment::class.java.getDeclaredField("trackerFactory").apply { isAccessible = true }.get(fragment) as BarcodeTrackerFactory
        val processor = MultiProcessor.Builder(factory).build()
        // Puts one Barcode with the given raw value under the given id into a Detections object
        // and hands it to the processor. The tracker the factory created for that id then receives
        // it.
        fun detect(id: Int, code: String) = processor.receiveDetections(
            Detector.Detections(SparseArray<Barcode>().apply { put(id, Barcode().apply { rawValue = code }) }, Frame.Metadata(), true)
        )
        detect(1, "UNKNOWN-1")
        idle()
        // A code that matches no furniture starts no activity.
        assertNull(shadowOf(activity).nextStartedActivity)
        detect(2, "SOF-101")
        idle()
        // The known code opens the configurator. The furniture project request carries id 101.
        assertEquals(ConfiguratorActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertEquals(101L, (ConfiguratorNavigation.request as ConfiguratorNavigation.Request.FurnitureProject).furnitureId)

        screen.pause()
        idle()
        // Pausing releases the camera. Resuming opens a new one, so DeviceCamera.last is read
        // again rather than reusing camera.
        assertTrue(camera.isReleased)
        screen.resume()
        idle()
        val restarted = DeviceCamera.last!!
        assertTrue(restarted.isPreviewing)
        screen.pause().stop().destroy()
        idle()
        assertTrue(restarted.isReleased)
        // Destroying releases the restarted camera and leaves it no longer previewing.
        assertFalse(restarted.isPreviewing)
    }
}
