/*
 * Opens the device's first back-facing camera through the older android.hardware.Camera API, picks
 * picture and preview sizes, sets focus and antibanding, and starts a preview on the fragment's
 * texture view. openCameraInternal chooses the largest supported picture size, then a preview size
 * whose aspect ratio matches it, sets the display rotation, derives the sensor dimensions from
 * focal length and view angles, and reports them through onCameraOpenFinished. setCameraRotation
 * stores displayRotation, which takePicture later uses to turn the decoded JPEG upright before
 * writing it and restarting the preview. closeCameraInternal, setCameraRotation and the picture
 * callback dereference camera with !!, so they need openCameraInternal to have run first.
 */
package com.talrerel.quadenix.android.activities.fragments.camera

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.hardware.Camera
import android.view.Surface
import com.talrerel.quadenix.core.tools.tools_3d.Point2D
import com.talrerel.quadenix.core.tools.tools_3d.PointF
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import kotlin.math.abs
import kotlin.math.tan

@Suppress("DEPRECATION")
class CameraFragment : CameraFragmentBase() {
    /**
     * Set by openCameraInternal and cleared by closeCameraInternal; onScreenOrientationChanged and
     * takePicture treat null as a closed camera.
     */
    private var camera: Camera? = null
    /**
     * Holds the chosen back camera's info; its orientation is the sensor mounting angle that
     * setCameraRotation combines with the screen rotation.
     */
    private var cameraInfo: Camera.CameraInfo? = null

    /**
     * The preview is stopped before the camera is released, and the field is nulled so later calls
     * see a closed camera; a second call throws because of the !!.
     */
    override fun closeCameraInternal() {
        camera!!.stopPreview()
        camera!!.release()
        camera = null
    }

    override fun takePicture(output: File) {
        // Without an open camera, e.g. after onPause, the command is ignored.
        camera?.takePicture(
            null,
            null,
            object : Camera.PictureCallback {
                // With null shutter and raw callbacks this is the JPEG callback, so data holds the
                // compressed picture.
                override fun onPictureTaken(data: ByteArray, camera: Camera?) {
                    onPictureReceived()
                    // Read at capture time, so the picture gets the rotation set by the latest
                    // setCameraRotation call, e.g. 90 for a sensor at 90 with the screen at
                    // ROTATION_0.
                    val rotation = displayRotation
                    // For bytes that cannot be decoded this is null, which skips both rotating and
                    // saving and leaves saved false.
                    var bitmap = BitmapFactory.decodeByteArray(data, 0, data.size)
                    var saved = false
                    if (rotation != 0 && bitmap != null) {
                        val matrix = Matrix()
                        matrix.postRotate(rotation.toFloat())
                        // A 90 or 270 degree turn swaps the bitmap's width and height; the final
                        // true filters the result.
                        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
                    }
                    if (bitmap != null) {
                        val fileDir = output.parentFile
                        if (fileDir != null) {
                            // mkdir creates only the last directory level, so nothing is written
                            // when a higher level is missing.
                            if (fileDir.exists() || fileDir.mkdir()) {
                                var fos: FileOutputStream? = null
                                try {
                                    fos = FileOutputStream(output)
                                    // Quality 85 of 100; compress returns false when writing
                                    // fails.
                                    saved = bitmap.compress(Bitmap.CompressFormat.JPEG, 85, fos)
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                } finally {
                                    try {
                                        fos?.close()
                                    } catch (e: IOException) {
                                        // A failed close can leave the file incomplete, so the
                                        // picture no longer counts as saved.
                                        saved = false
                                        e.printStackTrace()
                                    }
                                }
                            }
                        }
                    }
                    // Only a picture written whole is handed on: after a failed decoding or
                    // writing the file is missing or truncated.
                    if (saved) {
                        onPictureSaved(output)
                    }
                    // The camera stops its preview when it takes a picture, so it is restarted
                    // here; this uses the fragment's field and throws if the camera was closed
                    // before the callback arrived.
                    this@CameraFragment.camera!!.startPreview()
                }
            },
        )
    }

    override fun openCameraInternal(
        width: Int,
        height: Int,
    ) {
        val cameraCount = Camera.getNumberOfCameras()
        // Cleared first so that a failed search leaves both fields null.
        camera = null
        cameraInfo = null

        val info = Camera.CameraInfo()

        // The first back-facing index wins; front cameras are skipped.
        for (i in 0 until cameraCount) {
            Camera.getCameraInfo(i, info)
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                camera = Camera.open(i)
                // getCameraInfo refills the same info object each time through the loop, but the
                // break stops right after the match, so it keeps the back camera's data.
                cameraInfo = info
                break
            }
        }

        if (camera == null) {
            // Also reached when the device reports zero cameras.
            throw IllegalStateException("Could not find back camera !")
        }

        val screenSize = screenSize()

        val targetModelSize = TalrerelPictureSize(screenSize.x, screenSize.y)

        var bestModelSize: TalrerelSize = TalrerelPictureSize(camera!!.parameters.pictureSize)
        var largestModelSize: TalrerelSize = TalrerelPictureSize(camera!!.parameters.pictureSize)

        for (size in camera!!.parameters.supportedPictureSizes) {
            val currentSize = TalrerelPictureSize(size)

            if (
                currentSize.isAtOrAboveLimit &&
                (
                    currentSize.aspectDifference(targetModelSize) < bestModelSize.aspectDifference(targetModelSize) ||
                        (
                            currentSize.aspectDifference(targetModelSize).compareTo(bestModelSize.aspectDifference(targetModelSize)) == 0 &&
                                currentSize.isLargerThan(bestModelSize)
                        )
                )
            ) {
                bestModelSize = currentSize
            }

            // The largest area wins regardless of aspect ratio; on equal areas the earlier size
            // stays, since isLargerThan is strict.
            if (currentSize.isLargerThan(largestModelSize)) {
                largestModelSize = currentSize
            }
        }

        val largestSize = Point2D(largestModelSize.width, largestModelSize.height)

        // The preview search aims at the picture's aspect ratio, so the preview shows the same
        // framing as the saved picture.
        val targetPreviewSize = TalrerelPreviewSize(largestModelSize)

        var bestSize = TalrerelPreviewSize(camera!!.parameters.previewSize)

        for (size in camera!!.parameters.supportedPreviewSizes) {
            val currentSize = TalrerelPreviewSize(size)

            // A size qualifies only if one side reaches 1080. Among those, the closest aspect
            // ratio wins, and on an exact tie the area closest to the picture's wins. For a
            // 4000x3000 picture, 1440x1080 (1.33) beats 1920x1080 (1.78). If no size qualifies,
            // the camera's current preview size stays.
            if (
                currentSize.isAtOrAboveLimit &&
                (
                    currentSize.aspectDifference(targetPreviewSize) < bestSize.aspectDifference(targetPreviewSize) ||
                        (
                            currentSize.aspectDifference(targetPreviewSize).compareTo(bestSize.aspectDifference(targetPreviewSize)) == 0 &&
                                currentSize.areaDifference(targetPreviewSize) < bestSize.areaDifference(targetPreviewSize)
                        )
                )
            ) {
                bestSize = currentSize
            }
        }

        val parameters = camera!!.parameters
        parameters.setPictureSize(largestModelSize.width, largestModelSize.height)

        val focalLength = PointF(0f, 0f)
        val sensorSize = PointF(0f, 0f)

        // The camera gets the same preview size at every rotation; only the size handed to the
        // view is swapped, at ROTATION_0 and ROTATION_180.
        var swapWidthAndHeight = false

        // rotate accordingly
        val screenRotation = screenRotation()
        when (screenRotation) {
            Surface.ROTATION_0 -> {
                parameters.setPreviewSize(bestSize.width, bestSize.height)
                swapWidthAndHeight = true
            }

            Surface.ROTATION_90 -> {
                parameters.setPreviewSize(bestSize.width, bestSize.height)
                swapWidthAndHeight = false
            }

            Surface.ROTATION_180 -> {
                parameters.setPreviewSize(bestSize.width, bestSize.height)
                swapWidthAndHeight = true
            }

            Surface.ROTATION_270 -> {
                parameters.setPreviewSize(bestSize.width, bestSize.height)
                swapWidthAndHeight = false
            }
        }

        val supportedFocusModes = parameters.supportedFocusModes
        // Continuous picture focus is preferred, then auto, then infinity; otherwise the current
        // mode is kept.
        parameters.focusMode =
            when {
                supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE) ->
                    Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE

                supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO) ->
                    Camera.Parameters.FOCUS_MODE_AUTO

                supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_INFINITY) ->
                    Camera.Parameters.FOCUS_MODE_INFINITY

                else -> parameters.focusMode
            }

        // supportedAntibanding can be null, hence the check before contains.
        if (parameters.supportedAntibanding != null && parameters.supportedAntibanding.contains(Camera.Parameters.ANTIBANDING_AUTO)) {
            parameters.antibanding = Camera.Parameters.ANTIBANDING_AUTO
        }

        // The camera reports one focal length, in millimetres, so both axes use it.
        val fx = parameters.focalLength
        val fy = parameters.focalLength
        focalLength.x = fx
        focalLength.y = fy

        val horizontalAngle = Math.toRadians(parameters.horizontalViewAngle.toDouble()).toFloat()
        val verticalAngle = Math.toRadians(parameters.verticalViewAngle.toDouble()).toFloat()
        // Pinhole model, side = 2·f·tan(angle/2); e.g. f = 4 mm with a 60° view gives 2·4·tan(30°)
        // ≈ 4.62 mm.
        val sensorWidth = fx * 2 * tan(horizontalAngle / 2)
        val sensorHeight = fy * 2 * tan(verticalAngle / 2)

        sensorSize.x = sensorWidth
        sensorSize.y = sensorHeight

        // getParameters returns a copy, so none of the changes above take effect until they are
        // written back here.
        camera!!.parameters = parameters

        // Needs camera and cameraInfo set, so it runs only after a camera was found.
        setCameraRotation(screenRotation())

        withViews {
            val prevWidth = if (swapWidthAndHeight) bestSize.height else bestSize.width
            val prevHeight = if (swapWidthAndHeight) bestSize.width else bestSize.height
            textureView.setPreviewSize(prevWidth, prevHeight)
            try {
                this@CameraFragment.camera!!.setPreviewTexture(textureView.surfaceTexture)
            } catch (exception: IOException) {
                // Without its texture the preview would show nowhere: the camera is released and
                // openCamera reports the failure and frees its permit.
                closeCameraInternal()
                // Rethrown after release, so the caller sees the failure and camera is already
                // null.
                throw exception
            }
        }

        camera!!.startPreview()

        // Passes the picture size in pixels, and the focal length and sensor size in the camera's
        // units (millimetres).
        onCameraOpenFinished(largestSize, focalLength, sensorSize)
    }

    /**
     * Does nothing while the camera is closed; otherwise the preview is stopped around the
     * rotation change.
     */
    override fun onScreenOrientationChanged(activityRotation: Int) {
        if (camera != null) {
            camera!!.stopPreview()
            setCameraRotation(activityRotation)
            camera!!.startPreview()
        }
    }

    /**
     * A view size change needs no action here.
     */
    override fun handleNewSize(
        viewWidth: Int,
        viewHeight: Int,
    ) {
    }

    /**
     * Degrees the sensor image is turned for display, kept in 0..359; takePicture reuses it to
     * rotate saved pictures.
     */
    private var displayRotation: Int = 0

    /*
   * Set the display orientation, based on the current configuration.
   * */
    fun setCameraRotation(screenRotation: Int) {
        var degrees = 0
        when (screenRotation) {
            Surface.ROTATION_0 -> degrees = 0
            Surface.ROTATION_90 -> degrees = 90
            Surface.ROTATION_180 -> degrees = 180
            Surface.ROTATION_270 -> degrees = 270
        }

        // Adding 360 keeps the value non-negative before the modulo; e.g. a sensor at 90 with
        // ROTATION_270 gives (90 - 270 + 360) % 360 = 180. An unknown rotation code counts as 0
        // degrees.
        displayRotation =
            (
                cameraInfo!!.orientation -
                    degrees +
                    360
            ) % 360
        camera!!.setDisplayOrientation(displayRotation)
    }

    abstract class TalrerelSize(
        val width: Int,
        val height: Int,
    ) {
        /**
         * A zero height gives an infinite or NaN ratio.
         */
        val aspectRatio: Float = width.toFloat() / height.toFloat()
        val area: Long = (width * height).toLong()

        /** Dimension that at least one side must reach for the size to qualify. */
        abstract val maxDimension: Int

        /**
         * Either side reaching maxDimension is enough; with 1080, both 1920x1080 and 1080x720
         * pass, while 1280x720 fails.
         */
        val isAtOrAboveLimit: Boolean
            get() = width >= maxDimension || height >= maxDimension

        fun areaDifference(other: TalrerelSize): Float {
            return abs(area - other.area).toFloat()
        }

        fun aspectDifference(other: TalrerelSize): Float {
            return abs(aspectRatio - other.aspectRatio)
        }

        /**
         * Equal areas do not count as larger.
         */
        fun isLargerThan(other: TalrerelSize): Boolean {
            return area > other.area
        }
    }

    class TalrerelPictureSize(
        width: Int,
        height: Int,
    ) : TalrerelSize(width, height) {
        constructor(size: Camera.Size) : this(size.width, size.height)

        override val maxDimension: Int
            get() = 1080
    }

    class TalrerelPreviewSize : TalrerelSize {
        /**
         * Turns a picture size into a preview size so that it can serve as the aspect target in
         * openCameraInternal.
         */
        constructor(size: TalrerelSize) : super(size.width, size.height)

        constructor(size: Camera.Size) : super(size.width, size.height)

        override val maxDimension: Int
            get() = 1080
    }

    companion object {
        /**
         * Creates a new instance of this fragment.
         *
         * @return A new instance of fragment CameraFragment.
         */
        fun newInstance(): CameraFragment {
            return CameraFragment()
        }
    }
}
