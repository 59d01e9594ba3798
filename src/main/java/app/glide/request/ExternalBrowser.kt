package app.glide.request

import android.app.Activity
import android.content.Intent
import android.net.Uri

/** Opens web pages outside the app. */
object ExternalBrowser {
    fun open(activity: Activity, url: String) {
        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }
}
