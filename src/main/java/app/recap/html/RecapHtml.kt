/*
 * Builds an HTML order recap as text appended to StringBuilders that the caller owns, and holds no
 * state between calls. printRecapHeader writes the logo, the current account mail and the title.
 * htmlDetailedInfo collects each accessory's customizations into a separate builder.
 * htmlProjectContentFooter reads that builder with toString, so htmlDetailedInfo must run before
 * it, and places the details after the project image and the price summary. Names and descriptions
 * taken from the model go through escapeHtml, but the mail and the price text are appended as they
 * are.
 */
package app.recap.html

import app.datalayer.utils.DateFormats
import app.html.HtmlUtils
import com.talrerel.quadenix.core.model.application.Model
import com.talrerel.quadenix.core.model.configuration.ModelConfiguration
import com.talrerel.quadenix.core.model.enums.application.Strings
import com.talrerel.quadenix.core.model.objects.runtime.Project
import com.talrerel.quadenix.core.model.objects.runtime.views.configuration.ConfigurationViewPart
import com.talrerel.quadenix.core.model.objects.runtime.views.configuration.generic.ConfigurationViewItem
import com.talrerel.quadenix.core.model.objects.runtime.views.configuration.generic.ConfigurationViewType
import com.talrerel.quadenix.core.model.objects.runtime.views.project.ProjectRecapView
import com.talrerel.quadenix.core.model.objects.server.Accessory
import com.talrerel.quadenix.core.model.objects.server.Catalog
import quadenix.controller.recap.RecapController.HtmlRecapGenerationInfo
import quadenix.controller.recap.RecapControllerImpl
import java.io.File
import java.util.Date

object RecapHtml {
    /**
     * Each call builds the style block again. Its class selectors (logo-img, user-info,
     * project-img, row) are the same class names passed as params further down, so renaming one
     * side means renaming the other.
     */
    internal val CSS: () -> String = {
        "<style>\n" +
                "                 body{\n" +
                "                    font-family: Roboto, sans serif;\n" +
                "                     font-size: 120%;\n" +
                "                }\n" +
                "                 h2{\n" +
                "                     border-bottom:1px solid gray;\n" +
                "                     clear: left;\n" +
                "                }\n" +
                "                 .logo-img{\n" +
                "                     width: auto;\n" +
                "                     height: 120;\n" +
                "                     display: block;\n" +
                "                     margin-left: 20;\n" +
                "                     margin-right: auto;\n" +
                "                     float: left;\n" +
                "                }\n" +
                "                 .project-img{\n" +
                "                     width: auto;\n" +
                "                     height: 30%;\n" +
                "                     display: block;\n" +
                "                     margin-left: 20;\n" +
                "                     margin-right: auto;\n" +
                "                }\n" +
                "                 .user-info{\n" +
                "                     float: right;\n" +
                "                     margin-top: 40;\n" +
                "                }\n" +
                "                 .row{\n" +
                "                     width: 90rem;\n" +
                "                     margin-right: auto;\n" +
                "                     margin-left: auto;\n" +
                "                }\n" +
                "            </style>"
    }

    internal fun printRecapHeader(
        html: StringBuilder,
        info: HtmlRecapGenerationInfo,
        mainCatalog: Catalog
    ) {
        // A local copy is preferred: if fileNoDownload gives a path that exists, it is turned into
        // an image source by info.fileToImageSrc. The document URL is used when there is no path,
        // no file at that path, or the conversion returns null. The result is null only when the
        // catalog has no photo or the photo is not a document.
        val logoImg: String? = mainCatalog.photo().orNull()?.asDocument()?.let {

            val filePath = Model.files().fileNoDownload(it)
                .takeIf { path: String? ->
                    path != null && File(path).exists()
                }
            if (filePath != null) info.fileToImageSrc(File(filePath)) ?: it.url()
            else it.url()
        }

        // With no logo, nothing is written and the header starts with the mail or the title.
        if (logoImg != null) html.append(
            HtmlUtils.wrap(
                text = logoImg,
                params = "class=\"logo-img\""
            )
        )

        // The mail line is left out when the credentials text is empty.
        Model.instance().text(Strings.CREDENTIALS_CURRENT_MAIL).takeIf { it.isNotEmpty() }?.let {
            HtmlUtils.appendElement(
                builder = html,
                text = it,
                params = "class=\"user-info\"",
                true
            )
        }

        HtmlUtils.appendTitle(html, "Order summary", true)
    }

    /**
     * Output as html the detailed info about what the user customized on an
     * accessory (shades, quantities).
     */
    internal fun htmlDetailedInfo(detailedInfo: StringBuilder, recapView: ProjectRecapView) {
        // Every ACCESSORY item is taken to be a ConfigurationViewPart, and any other class throws
        // ClassCastException here.
        val accessoriesViews = recapView.items
            .filter { it.type == ConfigurationViewType.ACCESSORY }
            .map { it as ConfigurationViewPart }

        detailedInfo.append("<br/>")
        // Quantity appears only above one. For example, a quantity of 3 gives the capitalized
        // quantity label, a space, then 3.
        if (recapView.quantity > 1)
            detailedInfo.append(ModelConfiguration.capitalizedWithColon(Strings.CART_EMAIL_QUANTITY))
                .append(" ")
                .append(recapView.quantity)

        for (accessoryView in accessoriesViews) {
            detailedInfo.append("<br/>")

            // The part of an accessory view must be an Accessory, or this cast throws.
            val accessory = accessoryView.part as Accessory

            // The description comes before the name, joined by " / ", only when it is not null or
            // blank. For example, "Blue fabric / Curtain<br/>" is written, and just "Curtain<br/>"
            // when there is no description.
            accessory
                .description()
                .takeUnless(String?::isNullOrBlank)?.let {
                    detailedInfo.append(escapeHtml(accessory.description())).append(" / ")
                }

            detailedInfo.append(escapeHtml(accessory.name())).append("<br/>")

            // A shade is listed only when its parent target exists and is overridable; other
            // shades on the accessory are skipped.
            for (
            shade in accessoryView
                .configuration
                .shadesOnParent(accessory.idAsParent())
            ) shade.parentTarget().orNull()?.takeIf { it.overridable() }?.let {
                detailedInfo.append(escapeHtml(shade.name())).append("<br/>")
            }

            // The price comes from the view in HTML form and is appended without escaping.
            detailedInfo.append(accessoryView.price(ConfigurationViewItem.Usage.HTML))
                .append("<br/>")
        }

        HtmlUtils.appendLineBreak(detailedInfo, true)

        // The dashed line ends the detail block, after the extra line break.
        detailedInfo.append("--------------------------------").append("<br/>").append("<br/>")
    }

    internal fun htmlProjectContentFooter(
        html: StringBuilder,
        info: HtmlRecapGenerationInfo,
        mainCatalog: Catalog,
        project: Project,
        projectImgFile: File?,
        detailedInfo: StringBuilder
    ) {
        // Runs once, when priceHtml is built. The date is the time of this call. The name is taken
        // from the first basic configuration, then the project name, then an empty string.
        val prestationNameSupplier: () -> String = {
            val date = DateFormats.formatShortDate(Date())
            val name: String = project.basicConfigurations().firstOrNull()?.name()
                ?: project.name().orEmpty()
            "<br/>Date: $date<br/>"+escapeHtml(name)+"<br/>"
        }

        val priceHtml: String =
            prestationNameSupplier() +
                    RecapControllerImpl.priceSummary(
                        mainCatalog,
                        project.totalPrice,
                        project.totalEcotax,
                        info
                    )
        val detailsHtml: String = detailedInfo.toString()

        // The image row is written only when a project image file is given.
        if (projectImgFile != null) HtmlUtils.appendElement(
            html,
            HtmlUtils.wrap(
                text = info.fileToImageSrc(projectImgFile),
                params = "class=\"project-img\""
            ),
            "class=\"row\"",
            true
        )

        // The rows always follow this order: image, price and date, then accessory details.
        HtmlUtils.appendElement(html, priceHtml, "class=\"row\"", true)

        HtmlUtils.appendElement(html, detailsHtml, "class=\"row\"", true)
    }

    /**
     * Null in gives null out. Each character is replaced at most once in a single pass, so an
     * existing "&amp;" is escaped again rather than kept, and the order of the cases does not
     * matter. For example, a<b becomes a&lt;b.
     */
    private fun escapeHtml(text: String?): String? = text?.let {
        buildString {
            for (c in it) when (c) {
                '&' -> append("&amp;")
                '<' -> append("&lt;")
                '>' -> append("&gt;")
                '"' -> append("&quot;")
                '\'' -> append("&#39;")
                else -> append(c)
            }
        }
    }

}
