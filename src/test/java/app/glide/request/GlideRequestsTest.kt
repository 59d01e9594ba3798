/*
 * Checks the app's Glide setup once the main activity has started from the splash-screen intent.
 * Glide.with must hand back GlideRequests as the RequestManager, and the DocumentGlideModule
 * loaders for Document models must still be registered. Every kind of load (string, Uri, File,
 * resource id) must give a GlideRequest that keeps that type through a chain of option calls.
 * Plain RequestOptions set as the defaults must end up stored as GlideOptions.
 */
package app.glide.request

import android.net.Uri
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager
import com.bumptech.glide.request.RequestOptions
import com.talrerel.quadenix.android.activities.MainActivity
import com.talrerel.quadenix.android.activities.splashscreen.SplashScreenActivity.SplashscreenDownloadMode
import com.talrerel.quadenix.android.optimumambiance.R
import com.talrerel.quadenix.core.model.objects.server.Document
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import testsupport.AppTest
import testsupport.Catalogue
import testsupport.Configurator.idle
import java.io.File

class GlideRequestsTest : AppTest() {
    @Test
    fun glideHandsTheAppGlideRequestsThatKeepTheirTypeThroughChainedCalls() {
        // The activity starts from the intent that Catalogue.start builds, and idle runs the work
        // it posts before Glide is queried.
        val main = Robolectric.buildActivity(MainActivity::class.java, Catalogue.start(SplashscreenDownloadMode.REQUIRED)).setup()
        idle()
        val manager: RequestManager = Glide.with(main.get())
        // The static type is RequestManager, so the is-check proves which runtime class Glide
        // built.
        assertTrue(manager is GlideRequests)
        // the manifest's DocumentGlideModule is still registered
        assertFalse(Glide.get(main.get()).registry.getModelLoaders(Document(1, "photo.jpg")).isEmpty())

        // loads through the RequestManager, as the app's calls go
        listOf(manager.load("photo.jpg"), manager.load(Uri.parse("file:///photo.jpg")), manager.load(File("photo.jpg")), manager.load(R.drawable.placeholder_no_photo))
            .forEach { request ->
                assertTrue(request is GlideRequest<*>)
                // Each call in the chain, the generic apply and listener calls included, must
                // return the request's own type; a base RequestBuilder anywhere in it would fail
                // the next assert.
                val chained = request.centerCrop().placeholder(R.drawable.placeholder_no_photo).error(R.drawable.placeholder_photo_error)
                    .dontAnimate().apply(RequestOptions().fitCenter()).listener(null).addListener(null).load("other.jpg")
                assertTrue(chained is GlideRequest<*>)
            }

        // options that are not GlideOptions are kept as GlideOptions
        manager.setDefaultRequestOptions(RequestOptions().centerCrop())
        // requestOptions is private in RequestManager, so it is read by reflection to see the
        // stored runtime type.
        assertTrue(RequestManager::class.java.getDeclaredField("requestOptions").apply { isAccessible = true }.get(manager) is GlideOptions)
    }
}
