/*
 * Sends a list of recap views, by default the cart's, in one of four ways chosen by the sender
 * type: as an e-mail built from a generated recap, through the quote web form, as a JSON quote
 * posted to the SPI server, or as a shared list of furniture links. `send` dispatches to one
 * private method per type, and each reads its resources and the activity from `context()`. Only
 * the SPI post runs off the main thread, and its subscription is kept in `subscriptions`.
 */
package com.talrerel.quadenix.android.app.controllers.sender

import android.content.Intent
import android.net.Uri
import android.util.Base64
import android.widget.Toast
import app.analytics.AppHolder
import cart.controller.CartControllerImpl
import cart.controller.CartErrorLogger
import com.talrerel.platform.base.services.PlatformServices
import com.talrerel.quadenix.android.TalrerelApplication
import com.talrerel.quadenix.android.activities.WebViewFormActivity
import com.talrerel.quadenix.android.interfaces.controllers.ControllerBase
import com.talrerel.quadenix.android.interfaces.controllers.SenderController
import com.talrerel.quadenix.android.optimumambiance.R
import com.talrerel.quadenix.core.controller.controllers.BaseControllerImpl
import com.talrerel.quadenix.core.controller.controllers.quote.QuoteController
import com.talrerel.quadenix.core.controller.main.sending.SenderType
import com.talrerel.quadenix.core.controller.utils.SubscriptionHelper
import com.talrerel.quadenix.core.model.objects.runtime.SenderFormResult
import com.talrerel.quadenix.core.model.objects.runtime.views.project.ProjectRecapView
import com.talrerel.quadenix.core.model.objects.server.upload.Quote
import com.talrerel.quadenix.core.model.objects.server.upload.QuoteFurnitureByReference
import com.talrerel.quadenix.core.model.objects.server.upload.QuoteSpi
import io.reactivex.Completable
import io.reactivex.schedulers.Schedulers
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import quadenix.controller.recap.PartGenerationStyle
import quadenix.controller.recap.RecapController
import sdk.network.client.HttpClients
import java.io.IOException
import java.net.URLEncoder
import java.util.UUID

/**
 * Sends the cart's items, or a recap's: as an e-mail of their recap, through the quote web form,
 * as a quote posted to the SPI server, or as their furniture's links shared.
 */
class SenderControllerImpl(instanceKey: ControllerBase.ControllerInstanceKey) : BaseControllerImpl(instanceKey), SenderController {
    /**
     * Holds the SPI post's subscription, added under the key "Quote".
     */
    private val subscriptions = SubscriptionHelper()

    /**
     * Fetches the cart controller registered under CART_IN_ACTIVITY and flattens each cart entry's
     * recap views into one list, so two entries of 2 and 3 views give 5 items; the cast throws if
     * that key holds another controller type.
     */
    private fun items(): List<ProjectRecapView> =
        (context().controllers.get(ControllerBase.CatalogVisualization.CART_IN_ACTIVITY) as CartControllerImpl).items.flatMap { it.items() }

    /**
     * Sends the whole cart; the other overload sends a chosen list instead.
     */
    override fun send(type: SenderType) = send(type, items())

    /**
     * The `when` covers every SenderType with no else branch, so adding a type forces a new branch
     * here.
     */
    override fun send(type: SenderType, items: List<ProjectRecapView>) = when (type) {
        SenderType.MAIL -> sendMail(items)
        SenderType.WEB_FORM -> openWebForm(items)
        SenderType.QUOTE_SPI -> postQuote(items)
        SenderType.FURNITURE_LINK -> shareLinks(items)
    }

    /** The links of the items' furniture, one a line, shared as text. */
    private fun shareLinks(items: List<ProjectRecapView>) {
        // Items whose furniture or URL is absent are dropped, and `distinct` keeps one line per
        // URL, so three items of which two share a furniture link give two lines.
        val links = items.mapNotNull { it.configuration.furniture()?.url()?.orNull() }.distinct()
        context().startActivity(
            Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, links.joinToString("\n")), null)
        )
    }

    /** The e-mail Android sends: the recap's subject, text, HTML and attachments. */
    private fun sendMail(items: List<ProjectRecapView>) {
        val resources = context().resources
        // The recap mode is the enum constant named by a string resource, and `valueOf` throws if
        // the string names none. Images and the project photo are referenced by their local file
        // URIs.
        val recap = AppHolder.app.recapController.generateRecap(
            items, RecapController.HtmlRecapGenerationInfo(
                RecapController.RecapMode.valueOf(resources.getString(R.string.mail_recap_mode)), withIntro = true, withCourtesy = true,
                senderForm = null, emailSubjectMode = RecapController.EmailSubjectMode.CLASSIC, style = PartGenerationStyle.CLASSIC,
                fileToImageSrc = { it.toURI().toString() }, projectPhotoHtml = { "<img src=\"${it.toURI()}\"/>" }
            )
        )
        // A single-message send is used when there are no attachments; with any attachment the
        // multiple-send action carries them as a list. The rfc822 type offers e-mail apps in the
        // chooser.
        val intent = Intent(if (recap.attachments.isEmpty()) Intent.ACTION_SEND else Intent.ACTION_SEND_MULTIPLE)
            .setType("message/rfc822")
            .putExtra(Intent.EXTRA_SUBJECT, recap.subject)
            .putExtra(Intent.EXTRA_TEXT, recap.textRaw)
        // The HTML body is added only when the recap produced one; the plain text is always set.
        recap.textHtml?.let { intent.putExtra(Intent.EXTRA_HTML_TEXT, it) }
        if (recap.attachments.isNotEmpty()) {
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(recap.attachments.map { Uri.fromFile(it) }))
        }
        context().startActivity(intent)
    }

    /** The quote web form, its page given the furniture by reference. */
    private fun openWebForm(items: List<ProjectRecapView>) {
        // Each item becomes a furniture-by-reference line with its quantity widened to Long.
        val quote = Quote(items.map { QuoteFurnitureByReference(it.configuration, it.quantity.toLong()) })
        // The form page gets the quote as JSON, URL-encoded in UTF-8 after "?quote=", and a
        // subtitle of the furniture names joined by commas.
        WebViewFormActivity.launch(
            context(), QuoteController.WebFormParameters(
                context().getString(R.string.sender_webview_title), items.joinToString(", ") { it.configuration.furniture().name() },
                "?quote=" + URLEncoder.encode(JSONObject(quote.toSimpleMap() as Map<*, *>).toString(), "UTF-8")
            )
        )
    }

    /** Posts the SPI quote of the items, with the project's photo, to the quote server. */
    private fun postQuote(items: List<ProjectRecapView>) {
        // The quote is built with an empty form result and the process-wide session id. Each file
        // the builder passes in is read whole and Base64-encoded without line breaks.
        val quote = QuoteSpi.fullConfiguration(items, SenderFormResult(emptyMap()), SESSION_ID) { Base64.encodeToString(it.readBytes(), Base64.NO_WRAP) }
        // "spi" is appended to the server URL with no separator added.
        val request = Request.Builder().url(TalrerelApplication.quoteServerUrl() + "spi")
            .post(JSONObject(quote.toSimpleMap() as Map<*, *>).toString().toRequestBody("application/json".toMediaType())).build()
        // The blocking HTTP call runs on the IO scheduler, and its outcome is delivered on the
        // main scheduler taken from the crash reporter, which must be a PlatformServices.
        subscriptions.add("Quote") {
            Completable.fromAction {
                // `use` closes the response; a non-2xx status becomes an IOException carrying the
                // code, which reaches the error callback.
                HttpClients.get().newCall(request).execute().use { if (!it.isSuccessful) throw IOException("Quote refused: ${it.code}") }
            }.subscribeOn(Schedulers.io())
                .observeOn((AppHolder.app.crashReporter as PlatformServices).mainScheduler())
                .subscribe({ Toast.makeText(context(), R.string.quote_sent, Toast.LENGTH_LONG).show() }) {
                    // A failure is logged first, then its message is shown to the user.
                    CartErrorLogger.accept(it)
                    context().showError(it.message)
                }
        }
    }

    /**
     * SESSION_ID is generated once, when the class is initialised, so every quote posted in one
     * process shares it.
     */
    private companion object {
        /** The app's session with the SPI server. */
        val SESSION_ID = UUID.randomUUID().toString()
    }
}
