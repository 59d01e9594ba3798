package testsupport

import android.graphics.Bitmap
import android.hardware.Camera
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowCamera
import java.io.ByteArrayOutputStream

/**
 * Robolectric's camera with what a phone's back camera reports (sizes, focus and antibanding
 * modes, focal length, view angles), whose photo is a 40 × 20 JPEG. The last one used is kept.
 */
@Implements(Camera::class)
class DeviceCamera : ShadowCamera() {
    private var parameters: Camera.Parameters? = null

    @Implementation
    public override fun getParameters(): Camera.Parameters {
        last = this
        return parameters ?: super.getParameters().also {
            it.unflatten(
                it.flatten() + ";picture-size-values=640x480,4000x3000,4000x2250;preview-size-values=640x480,1920x1080,1440x1080,2400x1080" +
                    ";focus-mode-values=auto,continuous-picture,infinity;antibanding-values=off,auto;focal-length=4.0;horizontal-view-angle=60;vertical-view-angle=45"
            )
            parameters = it
        }
    }

    @Implementation
    public override fun setParameters(params: Camera.Parameters) {
        parameters = params
    }

    @Implementation
    public override fun takePicture(shutter: Camera.ShutterCallback?, raw: Camera.PictureCallback?, jpeg: Camera.PictureCallback?) {
        val out = ByteArrayOutputStream()
        Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out)
        jpeg!!.onPictureTaken(out.toByteArray(), null)
    }

    companion object {
        var last: DeviceCamera? = null

        /** The cameras of the device: each facing, in order, the back one turned by 90°. */
        fun install(vararg facings: Int) {
            last = null
            clearCameraInfo()
            facings.forEachIndexed { id, facing -> addCameraInfo(id, Camera.CameraInfo().apply { this.facing = facing; orientation = 90 }) }
        }
    }
}
