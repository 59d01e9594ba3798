package testsupport

import android.content.Intent
import android.os.Looper
import app.preferences.AppPreferences
import com.talrerel.quadenix.android.activities.splashscreen.SplashScreenActivity
import com.talrerel.quadenix.android.activities.splashscreen.SplashScreenActivity.SplashscreenDownloadMode
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import sdk.preferences.Preferences
import stubs.server.ContentServer
import java.io.File

/**
 * The content server's stand-in serving the sample catalogue, and the start that downloads it.
 */
object Catalogue {
    val server by lazy { ContentServer(File("stubs/server/data"), 0) }

    /** Starts the splash screen in this download mode (none stored: null) and waits for the screen it opens. */
    fun start(mode: SplashscreenDownloadMode?): Intent {
        val app = RuntimeEnvironment.getApplication()
        Preferences.instance.setString(app, "CONTENT_SERVER_URL", server.url)
        AppPreferences.setDownloadMode(app, mode)
        val splash = Robolectric.buildActivity(SplashScreenActivity::class.java).setup().get()
        val deadline = System.currentTimeMillis() + 30_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            shadowOf(splash).nextStartedActivity?.let { return it }
            check(System.currentTimeMillis() < deadline) { "The splash screen opened nothing" }
            Thread.sleep(20)
        }
    }
}
