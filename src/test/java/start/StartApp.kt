package start

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import com.talrerel.quadenix.android.activities.splashscreen.SplashScreenActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import sdk.preferences.Preferences
import stubs.server.ContentServer
import java.io.File
import java.time.Duration

/**
 * Starts the app under Robolectric as a device would: the manifest's launcher activity, then each
 * activity it opens, with the content server's stand-in serving the sample catalogue. Writes the last screen to target/screen.png (README: the start command).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val context = RuntimeEnvironment.getApplication()
        val server = ContentServer(File("stubs/server/data"), 0)
        Preferences.instance.setString(context, "CONTENT_SERVER_URL", server.url)
        var intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        var activity: Activity
        do {
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<out Activity>
            activity = Robolectric.buildActivity(type, intent).setup().get()
            println("Started ${type.simpleName}")
            // the splash screen downloads the catalogue before it opens the next screen
            val deadline = System.currentTimeMillis() + if (activity is SplashScreenActivity) 30_000 else 2_000
            var next: Intent? = null
            while (next == null && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
                Thread.sleep(50)
                next = shadowOf(activity).nextStartedActivity
            }
            intent = next ?: break
        } while (true)

        val screen = activity.window.decorView
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        val file = File(System.getProperty("screen.png", "target/screen.png"))
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen of ${activity.javaClass.simpleName} written to ${file.absolutePath}")
        server.close()
    }
}
