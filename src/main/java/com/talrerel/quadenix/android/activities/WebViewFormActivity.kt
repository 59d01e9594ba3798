/*
 * Hosts a web form in a dialog-like screen and turns the form's outcome into button labels.
 * onCreate reads WebFormParameters from the intent, builds the WebviewView holder and loads the
 * main URL plus the form's path. The load also registers success and failure URLs, each paired
 * with a Runnable that moves the screen to SUCCESS or FAILURE. refreshButtons maps each state to
 * labels and enabled flags and stores it. Loading changes re-run refreshButtons with the stored
 * state. The webviewView field is set in onCreate and cleared in onDestroy, so reloadContent and
 * refreshButtons do nothing once it is null.
 */
package com.talrerel.quadenix.android.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import app.glide.request.AnimationStyle
import app.glide.request.ViewAnimator
import app.analytics.Analytics
import app.analytics.AnalyticsApp.GeneralEventAction
import app.util.CollectionUtils
import com.google.android.gms.internal.measurement.AppHelpers
import com.google.common.base.Optional
import com.talrerel.quadenix.android.optimumambiance.R
import com.talrerel.quadenix.android.util.views.FragmentViewContent
import com.talrerel.quadenix.android.util.views.TalrerelButton
import com.talrerel.quadenix.android.util.views.TalrerelTextView
import com.talrerel.quadenix.android.util.views.TalrerelWebView
import com.talrerel.quadenix.core.controller.controllers.quote.QuoteController.WebFormParameters

class WebViewFormActivity : AppCompatActivity(), TalrerelWebView.WebViewLoadingListener {

    private var webviewView: WebviewView? = null
    private var parameters: WebFormParameters? = null
    /**
     * The main button's click handler reads this to choose between retry and close. Only
     * reloadContent and refreshButtons write it.
     */
    private var state = WebviewDialogState.IDLE

    enum class WebviewDialogState {
        FAILURE, IDLE, SUCCESS
    }

    /**
     * Runs through the Runnable registered for the success URL. It sends the analytics event and
     * then shows Close.
     */
    private fun setSuccess() {
        Analytics.sendBasicEvent(GeneralEventAction.SEND_WEB_FORM)
        refreshButtons(WebviewDialogState.SUCCESS)
    }

    private fun setFailureWithRetry() {
        refreshButtons(WebviewDialogState.FAILURE)
    }

    /**
     * The state is reset to IDLE before each load, so a retry starts clean. The loaded URL is the
     * main URL text followed directly by urlPath, with no separator added: main text M and path P
     * load as MP.
     */
    private fun reloadContent() {
        state = WebviewDialogState.IDLE
        val authorizedUrls = HashMap<String, Optional<Runnable>>()
        authorizedUrls[AppHelpers.text(this, R.string.sender_webview_success_url)] =
            Optional.of(Runnable { setSuccess() })
        authorizedUrls[AppHelpers.text(this, R.string.sender_webview_failure_url)] =
            Optional.of(Runnable { setFailureWithRetry() })
        val webviewView = this.webviewView
        if (webviewView != null) {
            webviewView.webview.load("${AppHelpers.text(
                webviewView,
                R.string.sender_webview_main_url
            )}${parameters!!.urlPath}", authorizedUrls)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        AppHelpers.applyTheme(this, true)
        super.onCreate(savedInstanceState)
        // The parameters must be put under this same key, which launch does.
        this.parameters = this.intent.getSerializableExtra("WebFormParametersKey") as WebFormParameters
        if (this.parameters == null) {
            throw IllegalArgumentException("Parameters are not optional !")
        }
        setContentView(R.layout.webview_form_activity)
        val backgroundView = requireViewById<View>(R.id.webview_background)
        val webviewView = WebviewView(backgroundView)
        // In FAILURE the main button reloads the form and goes back to IDLE, where it reads
        // Cancel. In every other state it closes the screen.
        webviewView.mainButton.setOnClickListener {
            if (state === WebviewDialogState.FAILURE) {
                reloadContent()
                refreshButtons(WebviewDialogState.IDLE)
                return@setOnClickListener
            }
            onBackPressed()
        }
        webviewView.secondaryButton.setOnClickListener { onBackPressed() }
        webviewView.webview.loadingView = webviewView.loadingView
        webviewView.webview.loadingListener = this
        webviewView.title.text = this.parameters!!.title + " - " + this.parameters!!.subtitle
        this.webviewView = webviewView
        (backgroundView.parent as View).setOnClickListener { onBackPressed() }
        // The first load happens only after webviewView is assigned, because reloadContent skips
        // when the field is null.
        reloadContent()
    }

    override fun onDestroy() {
        // Clearing the field turns any later loading or URL callbacks into no-ops.
        webviewView = null
        super.onDestroy()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Applies the same fade used when the screen is opened.
        this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    /**
     * The state stays the same here, and only the enabled flags are re-evaluated. In SUCCESS,
     * Close becomes clickable once loading finishes.
     */
    override fun onLoadingStateChanged(isLoading: Boolean) {
        refreshButtons(state)
    }

    /**
     * The state is stored only while the view holder exists. After onDestroy, newState is dropped.
     */
    private fun refreshButtons(newState: WebviewDialogState) {
        val webviewView = this.webviewView
        if (webviewView != null) {
            state = newState
            var secondaryLabel: String? = null
            var mainEnabled = true
            var secondaryEnabled = false
            val mainLabel: String
            when (newState) {
                WebviewDialogState.IDLE -> {
                    mainLabel = AppHelpers.text(webviewView, android.R.string.cancel)
                }
                WebviewDialogState.SUCCESS -> {
                    mainLabel = AppHelpers.text(webviewView, R.string.close)
                    // Close stays disabled until the web view reports that loading has finished.
                    mainEnabled = webviewView.webview.isLoadingFinished()
                }
                WebviewDialogState.FAILURE -> {
                    mainLabel = AppHelpers.text(webviewView, R.string.retry)
                    mainEnabled = webviewView.webview.isLoadingFinished()
                    // FAILURE is the only state with two buttons: Retry as the main button and
                    // Cancel as the secondary one.
                    secondaryLabel = AppHelpers.text(webviewView, android.R.string.cancel)
                    secondaryEnabled = true
                }
                else -> {
                    throw IllegalArgumentException("Unsupported state : $state")
                }
            }
            webviewView.mainButton.text = mainLabel
            webviewView.mainButton.isEnabled = mainEnabled
            ViewAnimator.of(webviewView.mainButton, AnimationStyle.ALPHA_IN).start()
            // secondaryLabel stays null in IDLE and SUCCESS, so the secondary button is disabled
            // and fades out.
            webviewView.secondaryButton.text = secondaryLabel
            webviewView.secondaryButton.isEnabled = secondaryEnabled
            val viewAnimator = ViewAnimator.of(webviewView.secondaryButton,
                if (secondaryLabel != null) AnimationStyle.ALPHA_IN else AnimationStyle.ALPHA_OUT
            )
            viewAnimator.start()
        }
    }


    class WebviewView(root: View) : FragmentViewContent(root) {
        /**
         * Each view is looked up by id under root the first time it is read, and that instance is
         * returned afterwards.
         */
        internal val webview: TalrerelWebView by CollectionUtils.unsafeLazy { findView(R.id.webview) as TalrerelWebView }
        internal val title: TalrerelTextView by CollectionUtils.unsafeLazy { findView(R.id.webviewform_title) as TalrerelTextView }
        internal val mainButton: TalrerelButton by CollectionUtils.unsafeLazy { findView(R.id.webviewform_button_main_button) as TalrerelButton }
        internal val secondaryButton: TalrerelButton by CollectionUtils.unsafeLazy { findView(R.id.webviewform_button_secondary_button) as TalrerelButton }
        internal val loadingView: View by CollectionUtils.unsafeLazy { findView(R.id.webview_loading) }
    }

    companion object {
        /**
         * The parameters are passed as a serializable extra under the key that onCreate reads.
         */
        fun launch(activity: Activity, urlParameters: WebFormParameters) {
            val intent = Intent(activity, WebViewFormActivity::class.java)
            intent.putExtra("WebFormParametersKey", urlParameters)
            activity.startActivity(intent)
            //To have a fade-in fade-out effect
            activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
        }
    }
}
