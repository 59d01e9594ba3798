package quadenix.controller.recap

import app.recap.html.RecapHtml
import app.recap.html.RecapHtmlWriter
import app.recap.html.StresslessRecapHtml
import com.talrerel.quadenix.core.model.objects.runtime.SenderFormResult
import com.talrerel.quadenix.core.model.objects.runtime.views.project.ProjectRecapView
import com.talrerel.quadenix.core.model.objects.runtime.views.project.RecapViewsByProject
import java.io.File

/**
 * Builds the recap of cart items: grouped by project, as HTML or as mail text.
 */
interface RecapController {

    fun recapItemsByProject(items: Collection<ProjectRecapView>): List<RecapViewsByProject>

    fun generateRecap(itemsToSend: Collection<ProjectRecapView>, generationInfo: HtmlRecapGenerationInfo): HtmlRecap

    /** The form of the recap; mail modes differ by where the contact text stands. */
    enum class RecapMode(private val html: Boolean, private val css: (() -> String)?) {
        HTML(true, RecapHtmlWriter.css),
        HTML_POLDEM(true, RecapHtml.CSS),
        HTML_STRESSLESS(true, StresslessRecapHtml.css),
        MAIL_USER_INFO_AFTER_INTRO(false, null),
        MAIL_USER_INFO_BEFORE_COURTESY(false, null),
        MAIL_USER_INFO_AFTER_COURTESY(false, null);

        fun isHtml() = html

        fun isForMail() = !html

        /** The style sheet of the HTML modes, null for mails. */
        fun css(): String? = css?.invoke()
    }

    enum class EmailSubjectMode {
        CLASSIC,
        PRODUCT_NAMES
    }

    /** The recap: the mail subject, its text, its HTML (HTML modes only) and the files to attach. */
    class HtmlRecap(
        val subject: String,
        val textRaw: String,
        val textHtml: String?,
        val attachments: List<File>
    )

    /**
     * What to generate: the mode, the optional intro and courtesy texts, the sender's form (for the
     * placeholders), the subject, the style of the part lines, and how files become images.
     */
    class HtmlRecapGenerationInfo(
        val mode: RecapMode,
        val withIntro: Boolean,
        val withCourtesy: Boolean,
        val senderForm: SenderFormResult?,
        val emailSubjectMode: EmailSubjectMode,
        val style: PartGenerationStyle,
        /** The image source of a local file, null when it can't be given. */
        val fileToImageSrc: (File) -> String?,
        /** The HTML of the project photo. */
        val projectPhotoHtml: (File) -> String
    )
}
