/*
 * Builds the recap of a project as HTML or plain text by appending fragments to a StringBuilder
 * that the caller owns, so the caller decides the order of sections. generationInfo.mode.isHtml()
 * picks the output form. It also decides whether line breaks are "<br/>" or "\n" and which Usage
 * the view items format their values for. appendFurnitureSection writes one numbered configuration
 * block and passes each accessory or shade line to appendPart. appendProjectFooter lays out the
 * photo, price summary and details as two columns, using the class names styled by css.
 */
package app.recap.html

import com.talrerel.quadenix.core.model.application.Model
import com.talrerel.quadenix.core.model.configuration.ModelConfiguration
import com.talrerel.quadenix.core.model.enums.application.FormatType
import com.talrerel.quadenix.core.model.enums.application.Strings
import com.talrerel.quadenix.core.model.objects.runtime.Project
import com.talrerel.quadenix.core.model.objects.runtime.views.configuration.ConfigurationViewAccessoryHeader
import com.talrerel.quadenix.core.model.objects.runtime.views.configuration.ConfigurationViewFurniture
import com.talrerel.quadenix.core.model.objects.runtime.views.configuration.ConfigurationViewPart
import com.talrerel.quadenix.core.model.objects.runtime.views.configuration.ConfigurationViewShadeHeader
import com.talrerel.quadenix.core.model.objects.runtime.views.configuration.generic.ConfigurationViewItem
import com.talrerel.quadenix.core.model.objects.runtime.views.configuration.generic.ConfigurationViewType
import com.talrerel.quadenix.core.model.objects.runtime.views.project.ProjectRecapView
import com.talrerel.quadenix.core.model.objects.server.Catalog
import app.util.CollectionUtils
import quadenix.controller.recap.RecapController.HtmlRecapGenerationInfo
import quadenix.controller.recap.PartGenerationStyle
import quadenix.controller.recap.RecapControllerImpl
import app.html.HtmlTag
import app.html.HtmlUtils
import java.io.File

object RecapHtmlWriter {

    /**
     * A lambda that returns a fixed style block. ".row", ".column" and ".large-2" give the
     * footer's two side-by-side half-width floated columns. ".project-img" scales the photo to its
     * column. ".project-footer" starts a new printed page after each project's footer.
     */
    internal val css: () -> String = { """<style>
                 body{
                    font-family: Roboto, sans serif;
                }
                 h2{
                     border-bottom:1px solid gray;
                     clear: left;
                }
                 .project-img{
                     width: 100%;
                     height: auto;
                     margin-left: auto;
                     margin-right: auto;
                }
                 .row{
                     width: 100%;
                     margin-right: auto;
                     margin-left: auto;
                }
                 .column{
                     width: 100%;
                     float: left;
                     padding-left: .9375rem;
                     padding-right: .9375rem;
                     box-sizing: border-box;
                }
                 .large-2{
                     width: 50%;
                }
                 @media print{
                     .project-footer {
                         page-break-after: always;
                    }
                }
        </style>""" }

    /**
     * Title, project name
     *
     * @param builder builder to append to
     * @param project project to generate for
     */
    internal fun appendProjectName(builder: StringBuilder, project: Project) {
        HtmlUtils.appendText(builder, project.name(), true)
    }

    /**
     * Summary footer for a project. The summary contains :
     * * project picture
     * * total price
     * * detailed information
     *
     * @param builder builder to append to
     * @param generationInfo generation info
     * @param mainCatalog main catalog
     * @param project project to generate for
     * @param projectPhoto project photo, may be null
     * @param detailedInfo detailed information
     */
    internal fun appendProjectFooter(
        builder: StringBuilder,
        generationInfo: HtmlRecapGenerationInfo,
        mainCatalog: Catalog,
        project: Project,
        projectPhoto: File?,
        detailedInfo: StringBuilder
    ) {
        // The photo and price summary go into their own builder so they can be wrapped together as
        // the left column.
        val summaryBuilder = StringBuilder()
        if (projectPhoto != null) {
            // generationInfo.projectPhotoHtml produces the image markup, and the "project-img"
            // class is added so the CSS fits it to the column width. A null photo leaves the
            // column with only the price summary.
            val projectImg = HtmlTag.addAttributes(
                generationInfo.projectPhotoHtml.invoke(projectPhoto),
                "class=\"project-img\""
            )
            summaryBuilder.append(projectImg)
        }

        val totalPrice = project.totalPrice
        val totalEcotax = project.totalEcotax

        // The totals are read from the project and formatted by RecapControllerImpl.priceSummary,
        // which is given the main catalog and the generation info.
        summaryBuilder.append(
            RecapControllerImpl.priceSummary(mainCatalog, totalPrice, totalEcotax, generationInfo)
        )
        // two columns
        val wrappedSummary = HtmlUtils.wrap(summaryBuilder.toString(), "class=\"column large-2\"", true)
        val wrappedDetails = HtmlUtils.wrap(detailedInfo.toString(), "class=\"column large-2\"", true)
        // The summary column comes before the details column, so the summary floats to the left.
        val footer = wrappedSummary + wrappedDetails
        // The outer element gets both "row" and "project-footer", so when printed each project's
        // footer is followed by a page break.
        HtmlUtils.appendTag(builder, footer, "class=\"row project-footer\"", true)
    }

    /**
     * Appends a part.
     * Format depends on the style.
     *
     * @param builder builder to append to
     * @param part part to append
     */
    internal fun appendPart(
        builder: StringBuilder,
        part: ConfigurationViewPart?,
        generationInfo: HtmlRecapGenerationInfo
    ) {
        // A null part appends nothing, not even a bullet or a line break.
        if (part == null) {
            return
        }
        val style = generationInfo.style
        val isHtml = generationInfo.mode.isHtml()
        val usage = if (isHtml) ConfigurationViewItem.Usage.HTML else ConfigurationViewItem.Usage.MAIL
        var prettyName = StringBuilder(50)
        var firstParameter = true
        when (style) {
            // firstParameter records whether "(" has been opened yet. For example, if the price
            // shows "100" and the quantity "x2", the text is "Name (100 x2)". With only the
            // quantity it is "Name (x2)", and with neither there are no parentheses.
            PartGenerationStyle.CLASSIC -> {
                prettyName.append(part.name(usage))

                if (part.displayPartPrice()) {
                    prettyName.append(" (")
                    prettyName.append(part.price(usage))
                    firstParameter = false
                }

                if (part.hasQuantity()) {
                    if (firstParameter) {
                        firstParameter = false
                        prettyName.append(" (")
                    } else {
                        prettyName.append(" ")
                    }
                    prettyName.append(part.quantity(usage))
                }

                // The parenthesis is closed only if a price or quantity opened it.
                if (!firstParameter) {
                    prettyName.append(")")
                }

                // Reference, unit details and description are appended with no separator between
                // them. Any spacing must come from the values the part formats for this usage.
                if (part.hasReference()) {
                    prettyName.append(part.reference(usage))
                }

                if (part.hasUnitDetails()) {
                    prettyName.append(part.unitDetails(usage))
                }

                if (part.hasDescription()) {
                    prettyName.append(part.description(usage))
                }
            }
            // A family of " Legs " with name "Oak" becomes "Legs / Oak", because characters up to
            // and including space are trimmed from both ends. A null or empty family gives just
            // the name.
            PartGenerationStyle.PART_FAMILY -> {
                val value = part.family()
                if (value != null && value.isNotEmpty()) {
                    prettyName.append(value.trim { it <= ' ' })
                    prettyName.append(" / ")
                }
                prettyName.append(part.name(usage))
            }
            else -> {
                // Any style other than CLASSIC or PART_FAMILY is rejected, so a new style needs
                // its own branch here.
                throw IllegalArgumentException("Unsupported part generation style : $style")
            }
        }

        // Each part becomes one bulleted line, ended by a break that matches the mode.
        val partDisplay = Model.instance().text(Strings.BULLET_SYMBOL) + " " + prettyName.toString()
        builder.append(partDisplay)
        HtmlUtils.appendLineBreak(builder, isHtml)
    }

    /**
     * Appends a section for a furniture project item.
     * This section contains furniture info (reference, price, ...), shades and accessories.
     *
     * @param builder builder to append to
     * @param recapView recap view to append
     * @param furnitureItem furniture being represented
     * @param configNumber index of this configuration
     */
    internal fun appendFurnitureSection(
        builder: StringBuilder,
        recapView: ProjectRecapView,
        furnitureItem: ConfigurationViewFurniture,
        generationInfo: HtmlRecapGenerationInfo,
        configNumber: Int
    ) {
        // Only these four item types are kept. filter keeps the view's order, so each header is
        // written just before the parts that follow it in the view.
        val acceptedTypes = CollectionUtils.listOf(
            ConfigurationViewType.SHADE_HEADER,
            ConfigurationViewType.ACCESSORY,
            ConfigurationViewType.SHADE,
            ConfigurationViewType.ACCESSORY_HEADER
        )
        val filtered = recapView.items.filter { item -> acceptedTypes.contains(item.type) }
        val isHtml = generationInfo.mode.isHtml()
        val usage = if (isHtml) ConfigurationViewItem.Usage.HTML else ConfigurationViewItem.Usage.MAIL
        // Numbered header, e.g. configNumber 2 gives "<header text> 2. <furniture name>", then
        // bolded for HTML.
        var header = Model.instance().text(Strings.CART_EMAIL_CONFIG_HEADER) + " " +
            configNumber + ". " + furnitureItem.name()
        header = HtmlUtils.bold(header, isHtml)
        HtmlUtils.appendBlock(builder, header, isHtml)
        // The quantity line is written only for a quantity of 1 or more. A quantity of zero or
        // below leaves it out.
        if (recapView.quantity >= 1) {
            var quantityDisplay = ModelConfiguration.capitalizedWithColon(Strings.CART_EMAIL_QUANTITY)
            if (isHtml) {
                // The label is bolded only in HTML. In plain text it stays as returned by
                // capitalizedWithColon.
                quantityDisplay = Model.instance().formatText(FormatType.BOLD_EMAIL, quantityDisplay)
            }
            builder.append(quantityDisplay)
            builder.append(" ")
            builder.append(recapView.quantity)
            builder.append(if (isHtml) "<br/>" else "\n")
        }
        // These furniture fields are appended back to back in a fixed order: reference,
        // configuration price, description, short description. Each appears only if the item
        // reports having it.
        if (furnitureItem.hasReference()) {
            builder.append(furnitureItem.reference(usage))
        }
        if (furnitureItem.hasConfigurationPrice()) {
            builder.append(furnitureItem.configurationPrice(usage))
        }
        if (furnitureItem.hasDescription()) {
            builder.append(furnitureItem.description(usage))
        }
        if (furnitureItem.hasShortDescription()) {
            builder.append(furnitureItem.shortDescription(usage))
        }
        // These flags add an extra break before every accessory, and every shade, after the first
        // of its type. They are not reset at headers. Since appendPart already ends each part with
        // a break, the later parts are set off by a blank line. For shades S1, S2 and then
        // accessory A1, S2 gets the extra break but A1 does not.
        var firstAccessory = true
        var firstShade = true
        for (item in filtered) {
            when (item.type) {
                ConfigurationViewType.SHADE_HEADER -> {
                    val shadeHeader = item as ConfigurationViewShadeHeader
                    builder.append(shadeHeader.title(usage))
                    // A null total price leaves only the shade header's title.
                    val price = shadeHeader.totalPrice(usage)
                    if (price != null) {
                        builder.append(price)
                    }
                }
                ConfigurationViewType.ACCESSORY, ConfigurationViewType.SHADE -> {
                    if (item.type == ConfigurationViewType.ACCESSORY) {
                        if (firstAccessory) {
                            firstAccessory = false
                        } else {
                            builder.append(if (isHtml) "<br/>" else "\n")
                        }
                    }
                    if (item.type == ConfigurationViewType.SHADE) {
                        if (firstShade) {
                            firstShade = false
                        } else {
                            builder.append(if (isHtml) "<br/>" else "\n")
                        }
                    }
                    // An item typed ACCESSORY or SHADE must be a ConfigurationViewPart, otherwise
                    // this cast throws.
                    appendPart(builder, item as ConfigurationViewPart, generationInfo)
                }
                ConfigurationViewType.ACCESSORY_HEADER -> {
                    val accessoryHeader = item as ConfigurationViewAccessoryHeader
                    builder.append(accessoryHeader.title(usage))
                }
                else -> Unit
            }
        }
        // Each section ends with a break, a dashed separator line and two more breaks, which set
        // it apart from the next configuration appended to the same builder.
        builder.append(if (isHtml) "<br/>" else "\n")
        builder.append("--------------------------------")
        builder.append(if (isHtml) "<br/>" else "\n")
        builder.append(if (isHtml) "<br/>" else "\n")
    }
}
