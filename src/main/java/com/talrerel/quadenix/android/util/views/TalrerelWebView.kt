package com.talrerel.quadenix.android.util.views

import android.content.Context
import android.graphics.Bitmap
import android.util.AttributeSet
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import com.google.common.base.Optional

/**
 * The app's web view: shows its loading view while a page loads, tells its listener, and runs the
 * action of an authorized URL when a page of exactly that URL starts.
 */
class TalrerelWebView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : WebView(context, attrs) {

    interface WebViewLoadingListener {
        fun onLoadingStateChanged(isLoading: Boolean)
    }

    /** Told when a page starts. */
    interface PageChangeListener {
        fun onPageStarted(url: String) {}
    }

    var loadingView: View? = null
    var loadingListener: WebViewLoadingListener? = null
    private var pageChangeListener: PageChangeListener? = null
    private var loading = false
    private var authorizedUrls: Map<String, Optional<Runnable>> = emptyMap()

    init {
        @Suppress("SetJavaScriptEnabled")
        settings.javaScriptEnabled = true
        webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                setLoading(true)
                pageChangeListener?.onPageStarted(url)
                authorizedUrls[url]?.orNull()?.run()
            }

            override fun onPageFinished(view: WebView, url: String) = setLoading(false)
        }
    }

    fun isLoadingFinished() = !loading

    /** Loads the URL; the actions of the authorized URLs run when their page starts. */
    fun load(url: String, authorizedUrls: Map<String, Optional<Runnable>>) {
        this.authorizedUrls = authorizedUrls
        setLoading(true)
        loadUrl(url)
    }

    fun setPageChangeListener(listener: PageChangeListener) {
        pageChangeListener = listener
    }

    /** Lets the page run: its timers and scripts. */
    fun start() = onResume()

    private fun setLoading(loading: Boolean) {
        this.loading = loading
        loadingView?.visibility = if (loading) View.VISIBLE else View.GONE
        loadingListener?.onLoadingStateChanged(loading)
    }
}
