/*
 * Base fragment that shows a camera preview in a texture view and leaves the device-specific
 * camera work to subclasses. On resume it opens the camera as soon as the preview surface exists,
 * and on pause it closes it. A one-permit semaphore is taken by the open and given back when the
 * subclass reports through onCameraOpenFinished, so a close waits for a pending open to finish.
 * Parameters reported at open time are kept and sent to the app's camera controller with each
 * saved picture. A take-photo input makes the subclass shoot into a temporary file, and device
 * rotations are passed on to onScreenOrientationChanged.
 */
package com.talrerel.quadenix.android.activities.fragments.camera

import android.content.Context
import android.graphics.Point
import android.graphics.SurfaceTexture
import android.hardware.SensorManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.OrientationEventListener
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import com.talrerel.quadenix.android.activities.fragments.BaseFragment
import com.talrerel.quadenix.android.optimumambiance.R
import com.talrerel.quadenix.android.util.PictureStorage
import com.talrerel.quadenix.android.util.views.AutoFitTextureView
import com.talrerel.quadenix.android.util.views.FragmentViewContent
import com.talrerel.quadenix.core.controller.controllers.BaseControllerImpl
import app.controller.configurator.AppComponent
import com.talrerel.quadenix.core.controller.reporting.CrashReport
import app.analytics.AppHolder
import com.talrerel.quadenix.core.controller.listeners.ConfiguratorInputsListener
import com.talrerel.quadenix.core.tools.tools_3d.Point2D
import com.talrerel.quadenix.core.tools.tools_3d.PointF
import java.io.File
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit

abstract class CameraFragmentBase : BaseFragment<CameraFragmentBase.CameraView>(), ConfiguratorInputsListener {
    private var orientationListener: OrientationEventListener? = null

    private var isCameraOpened = false
    /**
     * Holds one permit. openCamera takes it, and onCameraOpenFinished or a failed
     * openCameraInternal gives it back. closeCamera must get it, so a close cannot run while an
     * open still holds it.
     */
    private val mCameraOpenCloseLock = Semaphore(1)
    private val mSurfaceTextureListener: TextureView.SurfaceTextureListener =
        object : TextureView.SurfaceTextureListener {
            override fun onSurfaceTextureAvailable(
                texture: SurfaceTexture,
                width: Int,
                height: Int
            ) {
                // Reached only when onResume found no surface yet; the camera opens at the
                // surface's size.
                openCamera(width, height)
            }

            override fun onSurfaceTextureSizeChanged(
                texture: SurfaceTexture,
                width: Int,
                height: Int
            ) {
                handleNewSize(width, height)
            }

            override fun onSurfaceTextureDestroyed(texture: SurfaceTexture): Boolean {
                // Returning true lets the TextureView release the SurfaceTexture itself.
                return true
            }

            override fun onSurfaceTextureUpdated(texture: SurfaceTexture) {}
        }

    /**
     * These keep their initial zeros until onCameraOpenFinished sets them, and they go with every
     * saved picture.
     */
    private val maxCameraResolution = Point2D(0, 0)
    private val focalLength = PointF(0f, 0f)
    private val sensorSize = PointF(0f, 0f)

    override fun onAttach(context: Context) {
        super.onAttach(context)
        (AppHolder.state() as AppComponent).register(this)
    }

    override fun onDetach() {
        (AppHolder.state() as AppComponent).unregister(this)
        super.onDetach()
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        orientationListener =
            object : OrientationEventListener(context, SensorManager.SENSOR_DELAY_NORMAL) {
                // Orientation degrees are split into 90-degree buckets: 100 gives bucket 1 and 185
                // gives bucket 2.
                private val step = 90
                private var bucket = -1
                private var lastRotation = -1

                override fun onOrientationChanged(orientation: Int) {
                    if (activity != null && isAdded) {
                        // The first reading only records the bucket and the current rotation,
                        // without notifying.
                        if (bucket == -1) {
                            bucket = orientation / step
                            updateRotation()
                        } else if (orientation / step != bucket && updateRotation()) {
                            bucket = orientation / step
                            onScreenOrientationChanged(screenRotation())
                        }
                    }
                }

                // Returns true when the display rotation differs from the last one seen.
                fun updateRotation(): Boolean {
                    val rotation = screenRotation()
                    if (rotation != lastRotation) {
                        lastRotation = rotation
                        return true
                    }
                    return false
                }
            }
    }

    override fun onDestroy() {
        // onPause and onResume dereference this with !!, so they rely on onCreate having set it.
        orientationListener = null
        super.onDestroy()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, bundle: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_camera, container, false)
        bindViewContent(view, bundle)
        return view
    }

    override fun createViewInternal(root: View): CameraView {
        return CameraView(root)
    }

    override fun onPause() {
        // Orientation updates stop before the camera is closed.
        orientationListener!!.disable()
        closeCamera()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        orientationListener!!.enable()
        withViews {
            // If the surface survived the pause it is usable at once; otherwise the listener opens
            // the camera when the surface becomes available.
            if (textureView.isAvailable) {
                openCamera(
                    textureView.width,
                    textureView.height
                )
            } else {
                textureView.surfaceTextureListener = mSurfaceTextureListener
            }
        }
    }

    override fun onInput(input: ConfiguratorInputsListener.Inputs) {
        // Only the take-photo input is handled, and every shot targets the same file name.
        if (input === ConfiguratorInputsListener.Inputs.WHITEPAGE_TAKE_PHOTO) {
            takePicture(
                PictureStorage.pictureFile(
                    requireContext(),
                    "temporary_picture.jpg"
                )
            )
        }
    }

    protected abstract fun handleNewSize(viewWidth: Int, viewHeight: Int)

    protected abstract fun takePicture(output: File)

    protected abstract fun onScreenOrientationChanged(activityRotation: Int)

    class CameraView(root: View) : FragmentViewContent(root) {
        internal val textureView: AutoFitTextureView by lazy {
            findView(R.id.fragment_camera_texture) as AutoFitTextureView
        }

        override fun bindViews(savedState: Bundle?) {}
    }


    protected fun screenRotation(): Int {
        // Requires the fragment to be attached, since activity is dereferenced with !!.
        return activity!!.windowManager.defaultDisplay.rotation
    }

    protected fun screenSize(): Point {
        val screen = Point()
        activity!!.windowManager.defaultDisplay.getSize(screen)
        return screen
    }

    protected fun onPictureSaved(file: File) {
        // Nothing is passed on while the controller is not ready.
        if (!(AppHolder.state() as BaseControllerImpl).isReady) {
            return
        }
        (AppHolder.state() as AppComponent).cameraComponent.cameraController
            .takePicture(file, maxCameraResolution, focalLength, sensorSize)
    }

    protected abstract fun openCameraInternal(width: Int, height: Int)

    private fun openCamera(width: Int, height: Int) {
        try {
            // Waits up to 2.5 seconds for the permit, for example while an earlier open has not
            // yet reported through onCameraOpenFinished.
            if (!mCameraOpenCloseLock.tryAcquire(2500, TimeUnit.MILLISECONDS)) {
                throw RuntimeException("Time out waiting to lock camera opening.")
            }
            try {
                openCameraInternal(width, height)
            } catch (e: Exception) {
                // onCameraOpenFinished was not reached: the permit is released here, so that the
                // next closeCamera does not wait for it.
                mCameraOpenCloseLock.release()
                reportNoCamera(e)
                return
            }
            // Marked opened once openCameraInternal returns, while the permit stays taken until
            // onCameraOpenFinished.
            isCameraOpened = true
        } catch (e: InterruptedException) {
            reportNoCamera(e)
        }
    }

    private fun reportNoCamera(e: Exception) {
        val crashReporter = AppHolder.app.crashReporter
        val crashReport = CrashReport.of(e)
        crashReport.addInfo(getString(R.string.error_no_camera))
        crashReporter.report(crashReport)
    }

    protected abstract fun closeCameraInternal()

    protected fun closeCamera() {
        var locked = false
        try {
            // Blocks until a pending open gives the permit back through onCameraOpenFinished.
            mCameraOpenCloseLock.acquire()
            locked = true
            if (isCameraOpened) {
                closeCameraInternal()
            }
            // Reset even when nothing was open, so a repeated close skips closeCameraInternal.
            isCameraOpened = false
        } catch (e: InterruptedException) {
            throw RuntimeException("Interrupted while trying to lock camera closing.", e)
        } finally {
            // Only a permit taken above is given back: an interrupted wait took none.
            if (locked) {
                mCameraOpenCloseLock.release()
            }
        }
    }

    protected fun onCameraOpenFinished(
        maxCameraResolution: Point2D,
        focalLength: PointF,
        sensorSize: PointF
    ) {
        // Subclasses call this once the camera is open. It returns the permit taken in openCamera,
        // and until then closeCamera blocks.
        mCameraOpenCloseLock.release()
        this.maxCameraResolution.set(maxCameraResolution)
        this.focalLength.set(focalLength)
        this.sensorSize.set(sensorSize)
    }

    protected fun onPictureReceived() {
        // Same readiness check as onPictureSaved; here the controller is only told that a picture
        // arrived.
        if (!(AppHolder.state() as BaseControllerImpl).isReady) {
            return
        }
        (AppHolder.state() as AppComponent).cameraComponent.cameraController.notifyPictureReceived()
    }
}
