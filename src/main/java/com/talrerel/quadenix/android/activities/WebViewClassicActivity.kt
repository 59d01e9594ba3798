/*
 * Shows one web page inside the app, with previous and next buttons and the hardware back key
 * stepping through the web view's history. onCreate inflates the layout, loads the link from
 * string resources and wires the buttons. The webView field is set there and then read by the
 * click listeners and by onKeyDown. Other screens open it through launch.
 */
package com.talrerel.quadenix.android.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.ViewGroup
import app.shared.common.android.analytics.screens.model.Screen
import app.shared.common.android.analytics.screens.model.ScreenType
import com.google.android.gms.internal.measurement.AppHelpers
import com.google.common.base.Optional
import com.talrerel.quadenix.android.optimumambiance.R
import com.talrerel.quadenix.android.util.views.TalrerelImageButton
import com.talrerel.quadenix.android.util.views.TalrerelTextView
import com.talrerel.quadenix.android.util.views.TalrerelWebView

class WebViewClassicActivity : BaseActivity() {

    private var webView: TalrerelWebView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        AppHelpers.applyTheme(this)
        super.onCreate(savedInstanceState)
        setTitle("")
        // The layout is inflated into content_frame only after super.onCreate has run, and true
        // attaches the inflated views directly to that container.
        layoutInflater.inflate(
            R.layout.webview_classic_activity,
            findViewById<ViewGroup>(R.id.content_frame),
            true
        )
        val webViewTitle = findViewById<TalrerelTextView>(R.id.webview_title)
        if (webViewTitle != null) {
            webViewTitle.text = AppHelpers.text(this, R.string.website_in_menu)
        }
        this.webView = findViewById(R.id.webview)
        requireViewById<TalrerelImageButton>(R.id.webview_previous).setOnClickListener {
            this.webView?.goBack()
        }
        requireViewById<TalrerelImageButton>(R.id.webview_next).setOnClickListener { this.webView?.goForward() }
        val webView = this.webView!!
        // An empty map is passed, so no URL is paired with a Runnable here, unlike the form
        // screen, which registers success and failure URLs.
        webView.load(AppHelpers.text(this, R.string.web_link), HashMap<String, Optional<Runnable>>())
        webView.start()
        webView.loadingView = findViewById(R.id.webview_loading)
        webView.setPageChangeListener(object : TalrerelWebView.PageChangeListener {})
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Back is taken by the web view only when it has history. With two pages visited, the
        // first press goes back one page. With a single page, the key falls through to default
        // handling.
        if (keyCode != KeyEvent.KEYCODE_BACK || this.webView?.canGoBack() != true) {
            return super.onKeyDown(keyCode, event)
        }
        this.webView?.goBack()
        return true
    }

    override fun onStart() {
        // The analytics screen is recorded before super.onStart runs.
        setCurrentScreen(Screen.of(ScreenType.WEB_LINK))
        super.onStart()
    }


    companion object {
        fun launch(parent: Activity) {
            parent.startActivity(Intent(parent, WebViewClassicActivity::class.java))
        }
    }
}
