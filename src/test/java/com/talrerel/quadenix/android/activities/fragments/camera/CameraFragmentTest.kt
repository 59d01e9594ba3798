/*
 * Checks the white page camera in the configurator with the DeviceCamera shadow installed. The
 * home's WHITEPAGE shortcut opens ConfiguratorActivity, and surfaceReady gives the texture view's
 * listener a 1080 × 1920 surface so the camera fragment opens a camera. The tests check which
 * camera is opened and its settings, and that pausing releases it and stops photos. They check
 * that a photo is saved turned and stored in the project's white page draft with the camera's
 * resolution, focal length and sensor size. A device without a back camera must be reported, and
 * must be able to open one once it appears.
 */
package com.talrerel.quadenix.android.activities.fragments.camera

import android.graphics.BitmapFactory
import android.graphics.SurfaceTexture
import android.hardware.Camera
import android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK
import android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT
import app.analytics.AppHolder
import app.controllers.catalog.HomeControllerImpl
import com.talrerel.quadenix.android.activities.MainActivity
import com.talrerel.quadenix.android.activities.splashscreen.SplashScreenActivity.SplashscreenDownloadMode
import com.talrerel.quadenix.android.interfaces.controllers.ControllerBase
import com.talrerel.quadenix.android.optimumambiance.R
import com.talrerel.quadenix.android.util.views.AutoFitTextureView
import com.talrerel.quadenix.core.controller.listeners.ConfiguratorInputsListener.Inputs
import com.talrerel.quadenix.core.model.enums.project.EnvironmentType
import com.talrerel.quadenix.core.model.objects.server.HomePageShortcut
import com.talrerel.quadenix.core.model.objects.server.HomePageShortcut.ShortcutType
import com.vendor.suite.android.activities.ConfiguratorActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowLog
import testsupport.AppTest
import testsupport.Catalogue
import testsupport.Configurator.button
import testsupport.Configurator.idle
import testsupport.DeviceCamera
import java.io.File

@Config(shadows = [DeviceCamera::class])
class CameraFragmentTest : AppTest() {
    private lateinit var configurator: ActivityController<ConfiguratorActivity>
    /**
     * Read again on each use, from the configurator's current project.
     */
    private val environment get() = AppHolder.appComponent.configuratorState.projectState.project.environment()

    /** The home's white page shortcut opens the configurator, whose camera's texture is then ready. */
    private fun openWhitePage(): AutoFitTextureView {
        val main = Robolectric.buildActivity(MainActivity::class.java, Catalogue.start(SplashscreenDownloadMode.REQUIRED)).setup()
        idle()
        (main.get().controllers.get(ControllerBase.CatalogVisualization.HOME) as HomeControllerImpl)
            .onHomeShortcutClicked(HomePageShortcut(9, ShortcutType.WHITEPAGE, null, null, 0.0, 0.0))
        // The shortcut's click starts the configurator; its intent is read from the main
        // activity's shadow.
        configurator = Robolectric.buildActivity(ConfiguratorActivity::class.java, shadowOf(main.get()).nextStartedActivity).setup()
        idle()
        return surfaceReady()
    }

    private fun surfaceReady(): AutoFitTextureView {
        val texture = configurator.get().requireViewById<AutoFitTextureView>(R.id.fragment_camera_texture)
        // Calls the listener with a SurfaceTexture of texture name 0 and a portrait 1080 × 1920
        // size, which is what makes the fragment open the camera. The last test calls this again
        // to retry after a failed open.
        texture.surfaceTextureListener!!.onSurfaceTextureAvailable(SurfaceTexture(0), 1080, 1920)
        idle()
        return texture
    }

    @Test
    fun whitePageShowsTheBackCamerasPreviewUntilPaused() {
        // A front camera at index 0 and a back camera at index 1, so the opened id of 1 below
        // shows that the back one was chosen.
        DeviceCamera.install(CAMERA_FACING_FRONT, CAMERA_FACING_BACK)
        val texture = openWhitePage()
        val camera = DeviceCamera.last!!
        assertEquals(1, ShadowCamera.getLastOpenedCameraId())
        val parameters = camera.getParameters()
        // the largest picture; the preview of its aspect among those with a side of 1080
        assertEquals(listOf(4000, 3000, 1440, 1080), listOf(parameters.pictureSize.width, parameters.pictureSize.height, parameters.previewSize.width, parameters.previewSize.height))
        assertEquals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE, parameters.focusMode)
        assertEquals(Camera.Parameters.ANTIBANDING_AUTO, parameters.antibanding)
        // A display orientation of 90° turns the sensor's landscape image for the portrait screen.
        assertEquals(90, camera.displayOrientation)
        assertTrue(camera.isPreviewing)
        // in portrait the view takes the preview turned: 1080 × 1440
        assertEquals(0.75, texture.measuredWidth.toDouble() / texture.measuredHeight, 0.01)

        configurator.pause()
        // Pausing the configurator releases the camera.
        assertTrue(camera.isReleased)
        // a photo asked for once the camera is closed takes none
        AppHolder.appComponent.onInput(Inputs.WHITEPAGE_TAKE_PHOTO)
        // The photo input after release stores nothing in the draft.
        assertFalse(environment.whitePageDraft().photo().isPresent)
        configurator.stop().destroy()
    }

    @Test
    fun photoIsSavedTurnedAndHandedOnWithTheCamerasIntrinsics() {
        DeviceCamera.install(CAMERA_FACING_BACK)
        openWhitePage()
        button(configurator.get().window.decorView, "Photo").performClick()
        idle()
        // The photo is written as temporary_picture.jpg in the app's external pictures directory.
        // Only its bounds are decoded.
        val file = File(configurator.get().getExternalFilesDir(android.os.Environment.DIRECTORY_PICTURES), "temporary_picture.jpg")
        val saved = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.path, saved)
        // the 40 × 20 photo turned by the display's 90°
        assertEquals(listOf(20, 40), listOf(saved.outWidth, saved.outHeight))
        assertEquals(EnvironmentType.WHITEPAGE_DRAFT, environment.type())
        assertEquals(file.path, environment.whitePageDraft().photo().get())
        // The draft's camera holds the resolution, the focal length and the sensor size,
        // destructured in that order.
        val (resolution, focalLength, sensor) = environment.whitePageDraft().camera().get()
        // The resolution is the picture size, 4000 × 3000.
        assertEquals(listOf(4000, 3000), listOf(resolution.x, resolution.y))
        assertEquals(listOf(4f, 4f), listOf(focalLength.x, focalLength.y))
        // 2 · 4 · tan(60° / 2) and 2 · 4 · tan(45° / 2)
        assertEquals(4.6188, sensor.x.toDouble(), 1e-4)
        assertEquals(3.3137, sensor.y.toDouble(), 1e-4)
        // After the photo the preview runs again and the Photo button is enabled for another shot.
        assertTrue(DeviceCamera.last!!.isPreviewing)
        assertTrue(button(configurator.get().window.decorView, "Photo").isEnabled)
        configurator.pause().stop().destroy()
    }

    @Test
    fun noBackCameraIsReportedAndLeavesTheCameraFreeToOpen() {
        DeviceCamera.install(CAMERA_FACING_FRONT)
        openWhitePage()
        // With only a front camera, opening fails with an IllegalStateException, which is logged
        // under the CrashReport tag.
        assertTrue(ShadowLog.getLogsForTag("CrashReport").any { it.msg.contains("The camera could not be opened.") && it.throwable is IllegalStateException })
        // the device's back camera shows up: opening again does not wait for the failed one
        ShadowCamera.addCameraInfo(1, Camera.CameraInfo().apply { facing = CAMERA_FACING_BACK })
        surfaceReady()
        // The added back camera, id 1, is the one opened on the second try.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId())
        configurator.pause()
        // Pausing releases the camera opened on the second try.
        assertTrue(DeviceCamera.last!!.isReleased)
        configurator.stop().destroy()
    }
}
