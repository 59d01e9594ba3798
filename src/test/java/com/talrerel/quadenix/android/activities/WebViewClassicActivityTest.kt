/*
 * Drives the main activity's drawer into WebViewClassicActivity and checks the screen's title, its
 * analytics screen log and the site URL it loads. The WebView's history is built by hand through
 * the shadow's pushEntryToHistory after each load. The previous and next buttons and the Back key
 * are then checked against that history. Back must step through the pages before it finishes the
 * activity.
 */
package com.talrerel.quadenix.android.activities

import android.view.KeyEvent
import android.view.View
import android.widget.ListView
import android.widget.TextView
import com.talrerel.quadenix.android.activities.splashscreen.SplashScreenActivity.SplashscreenDownloadMode
import com.talrerel.quadenix.android.optimumambiance.R
import com.talrerel.quadenix.android.util.views.TalrerelWebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import testsupport.AppTest
import testsupport.Catalogue
import testsupport.Configurator.idle

class WebViewClassicActivityTest : AppTest() {
    /**
     * Sends one Back key event with the given action straight to dispatchKeyEvent. A full press is
     * ACTION_DOWN followed by ACTION_UP, and the test always sends both, in that order.
     */
    private fun key(activity: WebViewClassicActivity, action: Int) = activity.dispatchKeyEvent(KeyEvent(action, KeyEvent.KEYCODE_BACK))

    @Test
    fun theDrawersWebsiteShowsTheWebLinkWithItsPagesAndBackGoesThroughThemFirst() {
        val main = Robolectric.buildActivity(MainActivity::class.java, Catalogue.start(SplashscreenDownloadMode.REQUIRED)).setup()
        idle()
        val menu = main.get().requireViewById<ListView>(R.id.drawer_menu)
        assertEquals("Website", menu.adapter.getItem(menu.count - 1))
        // The Website entry is the adapter's last item, so its position is count - 1. Clicking it
        // makes MainActivity start the web screen, whose intent is then read from the main
        // activity's shadow.
        shadowOf(menu).performItemClick(menu.count - 1)
        val activity = Robolectric.buildActivity(WebViewClassicActivity::class.java, shadowOf(main.get()).nextStartedActivity).setup().get()
        assertEquals("Website", activity.requireViewById<TextView>(R.id.webview_title).text)
        assertTrue(ShadowLog.getLogsForTag("Analytics").any { it.msg.contains("action=screen, label=web_link") })

        val web = activity.requireViewById<TalrerelWebView>(R.id.webview)
        assertEquals("https://www.example.com/", shadowOf(web).lastLoadedUrl)
        // the page finishes loading
        web.webViewClient.onPageFinished(web, web.url!!)
        // Each visited URL is pushed onto the shadow's history by hand, so the buttons and Back
        // have pages to move between. After the second push the history holds the home page, then
        // /shop.
        shadowOf(web).pushEntryToHistory(web.url)
        assertEquals(View.GONE, activity.requireViewById<View>(R.id.webview_loading).visibility)
        // a link followed, then the previous and next buttons
        web.loadUrl("https://www.example.com/shop")
        shadowOf(web).pushEntryToHistory(web.url)
        // Previous moves one entry back to the home page, and next moves forward again to /shop.
        // The asserts read originalUrl.
        activity.requireViewById<View>(R.id.webview_previous).performClick()
        assertEquals("https://www.example.com/", web.originalUrl)
        activity.requireViewById<View>(R.id.webview_next).performClick()
        assertEquals("https://www.example.com/shop", web.originalUrl)

        // Back steps back a page, and closes the screen only from the first one
        key(activity, KeyEvent.ACTION_DOWN)
        key(activity, KeyEvent.ACTION_UP)
        assertEquals("https://www.example.com/", web.originalUrl)
        // From /shop, one Back press only steps back to the home page, and the activity stays
        // open.
        assertFalse(activity.isFinishing)
        key(activity, KeyEvent.ACTION_DOWN)
        key(activity, KeyEvent.ACTION_UP)
        // On the first page there is nothing left to go back to, so the second press finishes the
        // activity.
        assertTrue(activity.isFinishing)
    }
}
