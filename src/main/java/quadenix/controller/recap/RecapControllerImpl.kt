/*
 * Builds a cart recap from project recap views and returns it as an email subject, a raw text
 * body, an optional HTML body and photo attachments. generateRecap first calls recapItemsByProject
 * to group the views by project and merge similar configurations. The mode then picks the path.
 * HTML modes get CSS, a header and per-project footers from the RecapHtml, RecapHtmlWriter or
 * StresslessRecapHtml writers; other modes get intro and contact paragraphs as text. The mail
 * modes then add a price total from priceSummary, plus contact and courtesy paragraphs whose
 * placeholders textWithPlaceholders fills from the sender form.
 */
package quadenix.controller.recap

import app.wrap.AppContext
import app.datalayer.utils.DateFormats.formatShortDate
import app.files.DocumentUrls
import app.html.HtmlUtils.appendEmphasized
import app.html.HtmlUtils.appendEscaped
import app.html.HtmlUtils.appendLineBreak
import app.html.HtmlUtils.appendTag
import com.talrerel.quadenix.core.model.application.Model
import com.talrerel.quadenix.core.model.configuration.ModelConfiguration
import com.talrerel.quadenix.core.model.enums.application.Strings
import com.talrerel.quadenix.core.model.enums.cart.SenderFormField
import com.talrerel.quadenix.core.model.enums.furniture.ParametricType
import com.talrerel.quadenix.core.model.objects.runtime.Configuration
import com.talrerel.quadenix.core.model.objects.runtime.Project
import com.talrerel.quadenix.core.model.objects.runtime.views.configuration.ConfigurationViewFurniture
import com.talrerel.quadenix.core.model.objects.runtime.views.configuration.generic.ConfigurationViewType
import com.talrerel.quadenix.core.model.objects.runtime.views.project.ProjectRecapView
import com.talrerel.quadenix.core.model.objects.runtime.views.project.RecapViewsByProject
import com.talrerel.quadenix.core.model.objects.server.Catalog
import com.talrerel.quadenix.core.model.utils.PriceUtils
import com.talrerel.quadenix.core.model.utils.parts.FloorLayout
import com.talrerel.quadenix.core.controller.controllers.BaseControllerImpl
import quadenix.controller.recap.RecapController.HtmlRecap
import quadenix.controller.recap.RecapController.HtmlRecapGenerationInfo
import app.recap.html.RecapHtml
import app.recap.html.RecapHtmlWriter
import app.recap.html.StresslessRecapHtml
import java.io.File
import java.math.BigDecimal
import java.math.MathContext
import java.math.RoundingMode
import java.util.Date

class RecapControllerImpl : BaseControllerImpl(), RecapController {

    /**
     * Groups views by project in the order each project first appears. A view whose configuration
     * isSimilarTo one already stored for that project is not kept; instead the stored view's
     * quantity is raised. Projects that have any basic configuration whose furniture cannot be
     * added to the cart are left out of the result entirely.
     */
    override fun recapItemsByProject(items: Collection<ProjectRecapView>)
            : List<RecapViewsByProject> {
        // A LinkedHashMap keeps projects in input order, so sections and position numbers in
        // generateRecap follow the order of the input collection.
        val itemsByProject: MutableMap<Project, MutableList<ProjectRecapView>> = LinkedHashMap()
        for (item in items) {
            if (itemsByProject.containsKey(item.project())) {
                val projectItems = itemsByProject[item.project()]
                var mustAddItem = true
                // The loop does not stop at the first match, so each stored view similar to the
                // item gets one more unit. Example: three similar views A, B, C, where A has
                // quantity 1, leave only A, now with quantity 3. This mutates the views passed in.
                for (projectView in projectItems!!) {
                    if (projectView.configuration.isSimilarTo(item.configuration)) {
                        projectView.quantity = projectView.quantity + 1
                        mustAddItem = false
                    }
                }
                if (mustAddItem) {
                    projectItems.add(item)
                }
            } else {
                itemsByProject[item.project()] = mutableListOf(item)
            }
        }

        val itemsByProjectList: MutableList<RecapViewsByProject> = ArrayList()
        for ((project, value) in itemsByProject) {
            // Filtering happens after grouping, so quantities of items in dropped projects have
            // already been merged but are simply discarded.
            if (project.basicConfigurations().none {
                it.hasFurniture() && !it.furniture().canBeAddedToCart}) {
                itemsByProjectList.add(RecapViewsByProject(project, value))
            }
        }
        return itemsByProjectList
    }


    /**
     * Produces the recap in three stages: a header or intro, then one section per grouped
     * configuration wrapped per project, then (for mail modes only) the totals and closing
     * paragraphs. All stages write into a single StringBuilder that becomes either the raw or the
     * HTML body.
     */
    override fun generateRecap(
        itemsToSend: Collection<ProjectRecapView>,
        generationInfo: HtmlRecapGenerationInfo)
            : HtmlRecap {
        val itemsText: MutableList<String> = ArrayList()
        val attachments: MutableList<File> = ArrayList()
        val text = StringBuilder(3000)

        // The `!!` throws if no main catalog is available. The catalog is needed for price
        // formatting and the HTML footers.
        val catalog = AppContext.catalogs().mainCatalog(false)!!

        // Add html header content if necessary.
        val mode = generationInfo.mode
        // HTML modes get CSS and a header here. Every other mode instead gets optional intro and
        // contact paragraphs in the else branch.
        val mustAddHtmlHeader = mode.isHtml()
        if (mustAddHtmlHeader) {
            val css = mode.css()
            if (css != null) {
                text.append(css)
            }
            if (mode.isHtml()) {
                // Only the POLDEM and STRESSLESS modes write a header. Plain HTML gets only the
                // CSS here, and its project names are added per project further down.
                when (mode) {
                    RecapController.RecapMode.HTML_POLDEM ->
                        RecapHtml.printRecapHeader(text, generationInfo, catalog)

                    RecapController.RecapMode.HTML_STRESSLESS ->
                        with(StresslessRecapHtml) { text.appendSummaryHeader() }

                    else -> Unit
                }
            }
        } else {
            // Records whether an intro or contact paragraph was written, so the separating breaks
            // before the details are added only when some text precedes them.
            var hasSectionText = false
            // This branch is only reached when mode.isHtml() returned false, so isHtml is false
            // for everything appended here.
            val isHtml = mode.isHtml()
            if (generationInfo.withIntro) {
                text.append(
                    textWithPlaceholders(
                        Strings.CART_EMAIL_INTRODUCTION,
                        generationInfo,
                        itemsToSend
                    )
                )
                appendLineBreak(text, isHtml)
                // The second intro paragraph is added only when at least one item carries
                // parametric information of type OPTIMUM_OPTISSIME.
                if (itemsToSend.any {
                    it.configuration.hasParametricInformation() && it.configuration.parametricInformation()
                        .type == ParametricType.OPTIMUM_OPTISSIME
                }) {
                    text.append(
                        textWithPlaceholders(
                            Strings.CART_EMAIL_INTRODUCTION_BIS,
                            generationInfo,
                            itemsToSend
                        )
                    )
                    text.append(if (isHtml) "<br/>" else "\n")
                }
                hasSectionText = true
            }
            // In this mode the contact paragraph follows the intro. The two other contact
            // placements are handled after the price total.
            if (mode == RecapController.RecapMode.MAIL_USER_INFO_AFTER_INTRO) {
                if (hasSectionText) {
                    appendLineBreak(text, isHtml)
                }
                text.append(
                    textWithPlaceholders(
                        Strings.CART_EMAIL_CONTACT,
                        generationInfo,
                        itemsToSend
                    )
                )
                appendLineBreak(text, isHtml)
                hasSectionText = true
            }
            if (hasSectionText) {
                appendLineBreak(text, isHtml)
                text.append(if (isHtml) "<br/>" else "\n")
            }
        }

        val detailsText = StringBuilder()
        // Collects the grouped views, not the raw input, so totals and closing placeholders see
        // each merged configuration once.
        val allConfigurations: MutableSet<ProjectRecapView> = LinkedHashSet()
        var offerHasPrices = false
        // One-based counter over all configurations across all projects. Only the default
        // rendering branch receives it.
        var position = 1
        for (itemsByProject in recapItemsByProject(itemsToSend)) {
            val project = itemsByProject.project()
            // The project photo becomes an attachment only for non-HTML modes. HTML modes instead
            // pass it to the project footer writer, which may be null.
            val documentResult = DocumentUrls.fileIfExist(project.photo()).orNull()
            if (!mustAddHtmlHeader && documentResult != null) {
                attachments.add(documentResult)
            }

            if (mustAddHtmlHeader) {
                // A project header is written only for a non-blank name. HTML writes the name,
                // STRESSLESS writes a table header, and POLDEM writes nothing here.
                if (!project.name().isNullOrBlank()) {
                    when (mode) {
                        RecapController.RecapMode.HTML ->
                            RecapHtmlWriter.appendProjectName(detailsText, project)

                        RecapController.RecapMode.HTML_STRESSLESS ->
                            StresslessRecapHtml.appendTableHeader(detailsText)

                        else -> Unit
                    }
                }
            }
            val projectContent = StringBuilder()
            // Add sections of each configuration.
            for (item in itemsByProject.items()) {
                allConfigurations.add(item)
                // Becomes true as soon as any configuration displays its price, and stays true. It
                // controls whether the total is added later.
                offerHasPrices = offerHasPrices || item.configuration.displayPrice(false)

                // first throws NoSuchElementException when the view has no FURNITURE item, and the
                // cast fails if that item is not a ConfigurationViewFurniture.
                val configurationFurniture = item.items.first {
                    it.type == ConfigurationViewType.FURNITURE
                } as ConfigurationViewFurniture
                val furnitureInfo = StringBuilder()
                // One furniture name per grouped view. These names form the PRODUCT_NAMES subject,
                // so merged duplicates appear only once there.
                itemsText.add(configurationFurniture.name())
                // The default branch covers plain HTML and every mail mode, and it is the only
                // branch that numbers sections with position.
                when (mode) {
                    RecapController.RecapMode.HTML_POLDEM ->
                        RecapHtml.htmlDetailedInfo(furnitureInfo, item)

                    RecapController.RecapMode.HTML_STRESSLESS -> with(StresslessRecapHtml) {
                        furnitureInfo.appendFurnitureRow(
                            item,
                            configurationFurniture,
                            generationInfo
                        )
                    }

                    else ->
                        RecapHtmlWriter.appendFurnitureSection(
                            furnitureInfo,
                            item,
                            configurationFurniture,
                            generationInfo,
                            position
                        )
                }
                // Add the current configuration details to the project details.
                projectContent.append(furnitureInfo.toString())

                position += 1
            }
            // Complete the project and add the content if necessary.
            if (mustAddHtmlHeader) {
                // Every HTML mode must be listed here. Any other mode for which isHtml is true
                // reaches error and throws IllegalStateException.
                when (mode) {
                    RecapController.RecapMode.HTML ->
                        RecapHtmlWriter.appendProjectFooter(
                            detailsText,
                            generationInfo,
                            catalog,
                            project,
                            documentResult,
                            projectContent
                        )

                    RecapController.RecapMode.HTML_POLDEM ->
                        RecapHtml.htmlProjectContentFooter(
                            detailsText,
                            generationInfo,
                            catalog,
                            project,
                            documentResult,
                            projectContent
                        )

                    RecapController.RecapMode.HTML_STRESSLESS -> with(StresslessRecapHtml) {
                        detailsText.appendProjectFooter(
                            catalog,
                            project,
                            projectContent,
                            generationInfo
                        )
                    }

                    else -> error("Html mode not handled $mode")
                }
            } else {
                // There is no html header: only details are necessary.
                detailsText.append(projectContent.toString())
            }
        }

        text.append(detailsText.toString())

        // Add contact info end project end: there is no next header anymore.
        val contactAndCourtesyContent = StringBuilder()
        val textIsHtml = mode.isHtml()

        // Totals, contact and courtesy are appended only for mail modes. Other modes return the
        // details with no closing section.
        if (mode.isForMail()) {
            // Add total price if necessary.
            if (offerHasPrices) {
                // Sums each grouped view's totalPrice and totalEcotax, starting from zero, so an
                // empty set gives a zero total.
                var totalPrice = BigDecimal.ZERO
                var totalEcotax = BigDecimal.ZERO
                for (viewItem in allConfigurations) {
                    totalPrice = totalPrice.add(viewItem.totalPrice())
                    totalEcotax = totalEcotax.add(viewItem.totalEcotax())
                }
                contactAndCourtesyContent.append(
                    priceSummary(
                        catalog,
                        totalPrice,
                        totalEcotax,
                        generationInfo
                    )
                )
            }

            // Here the contact paragraph comes before the courtesy text, after a break and a blank
            // line, and it is followed by two more line breaks.
            if (mode == RecapController.RecapMode.MAIL_USER_INFO_BEFORE_COURTESY) {
                appendLineBreak(contactAndCourtesyContent, textIsHtml)
                contactAndCourtesyContent.append(if (textIsHtml) "<br/>" else "\n")
                contactAndCourtesyContent.append(
                    textWithPlaceholders(
                        Strings.CART_EMAIL_CONTACT,
                        generationInfo,
                        allConfigurations
                    )
                )
                contactAndCourtesyContent.append(if (textIsHtml) "<br/>" else "\n")
                contactAndCourtesyContent.append(if (textIsHtml) "<br/>" else "\n")
            }

            // The courtesy paragraph is optional and is placed between the two possible contact
            // positions.
            if (generationInfo.withCourtesy) {
                appendLineBreak(contactAndCourtesyContent, textIsHtml)
                contactAndCourtesyContent.append(if (textIsHtml) "<br/>" else "\n")
                contactAndCourtesyContent.append(
                    textWithPlaceholders(
                        Strings.CART_EMAIL_COURTESY,
                        generationInfo,
                        allConfigurations
                    )
                )
            }

            // This mode places the contact paragraph after the courtesy text. Exactly one of the
            // three contact placements can apply for a given mode.
            if (mode == RecapController.RecapMode.MAIL_USER_INFO_AFTER_COURTESY) {
                appendLineBreak(contactAndCourtesyContent, textIsHtml)
                contactAndCourtesyContent.append(if (textIsHtml) "<br/>" else "\n")
                contactAndCourtesyContent.append(
                    textWithPlaceholders(
                        Strings.CART_EMAIL_CONTACT,
                        generationInfo,
                        allConfigurations
                    )
                )
                contactAndCourtesyContent.append(if (textIsHtml) "<br/>" else "\n")
                contactAndCourtesyContent.append(if (textIsHtml) "<br/>" else "\n")
            }
        }

        text.append(contactAndCourtesyContent.toString())

        val textToReturn: String = text.toString()
        var textHtml: String? = null
        val textRaw: String
        // For mail modes the built text is the raw body and textHtml stays null. For other modes
        // the raw body is the generic text and the built text is returned as HTML.
        if (mode.isForMail()) {
            textRaw = textToReturn
        } else {
            textRaw =
                textWithPlaceholders(Strings.CART_EMAIL_GENERIC_TEXT, generationInfo, itemsToSend)
            textHtml = textToReturn
        }

        val emailSubject: String
        // The when has no else, so adding a subject mode requires a new branch here.
        emailSubject = when (generationInfo.emailSubjectMode) {
            RecapController.EmailSubjectMode.CLASSIC -> Model.instance()
                .text(Strings.CART_EMAIL_SUBJECT)

            // Names joined in section order, for example "Sofa, Armchair". The result is empty if
            // there were no configurations.
            RecapController.EmailSubjectMode.PRODUCT_NAMES -> itemsText.joinToString(", ")
        }

        return RecapController.HtmlRecap(emailSubject, textRaw, textHtml, attachments)
    }


    companion object {
        /**
         * Returns the formatted total, with the ecotax when one can be formatted. If the price
         * cannot be formatted it returns the default value, or an empty string when there is none.
         */
        fun priceSummary(
            catalog: Catalog,
            amount: BigDecimal,
            ecoTax: BigDecimal,
            generationInfo: HtmlRecapGenerationInfo,
            defaultValue: String? = null,
            markupNewlines: Boolean = true
        ): String {
            // Builds the label, price and ecotax into one string first, so a single emphasis call
            // wraps them together.
            val output = StringBuilder()
            val isHtml = generationInfo.mode.isHtml()
            val formattedPrice = PriceUtils.priceAsString(catalog, amount)

            if (formattedPrice != null) {
                val priceSummaryContent = StringBuilder()
                // Emphasis applies only when the labelled layout is requested and the output is
                // HTML. Plain text is never emphasized.
                val emphasized = markupNewlines && isHtml
                // With markupNewlines false the result is just the price and the optional ecotax,
                // for example "120,00 €", with no label, emphasis or disclaimer.
                if (markupNewlines) {
                    priceSummaryContent.append(
                        ModelConfiguration.capitalizedWithColon(Strings.CART_EMAIL_PRICE_TOTAL)
                    )
                    priceSummaryContent.append(" ")
                }
                priceSummaryContent.append(formattedPrice)

                // Add the ecotax if it's necessary
                val formattedEcotax = PriceUtils.ecotaxAsString(catalog, ecoTax)
                // The ecotax is appended only when it can be formatted. If it cannot, the total
                // still appears on its own.
                if (formattedEcotax != null) {
                    priceSummaryContent.append(" ")
                    priceSummaryContent.append(formattedEcotax)
                }

                appendEmphasized(output, priceSummaryContent.toString(), emphasized)
                // Add a small indicative text
                if (markupNewlines) {
                    output.append(if (isHtml) "<br/>" else "\n")
                    val disclaimer = Model.instance().text(Strings.CART_EMAIL_PRICE_INDICATIVE)

                    // The disclaimer is escaped for HTML before being wrapped in small tags, so
                    // markup characters in the translated text are not interpreted.
                    val disclaimerSb = StringBuilder(disclaimer.length + 10)
                    appendEscaped(disclaimerSb, disclaimer, isHtml)
                    appendTag(output, disclaimerSb.toString(), "<small>", "</small>", 0, 1, isHtml)
                }
            } else if (defaultValue != null) {
                output.append(defaultValue)
            }
            return output.toString()
        }

        /**
         * Generate text from a Strings.TEXT_... type with e.g [PLACEHOLDER] inside it. Placeholders
         * with an available value are replaced in the returned value.
         */
        private fun textWithPlaceholders(
            strings: Strings,
            generationInfo: HtmlRecapGenerationInfo,
            items: Collection<ProjectRecapView>
        ): String {
            var text = Model.instance().text(strings)
            val html = generationInfo.mode.isHtml()
            val senderForm = generationInfo.senderForm
            // Without a sender form, only [DATE] is replaced and every other placeholder remains
            // in the text as written.
            if (senderForm != null) {
                senderForm.stringValueOf(SenderFormField.PHONE)
                    ?.let {
                        val phoneSb = StringBuilder(it.length + 8)
                        // Each sender value is escaped before substitution when the output is
                        // HTML.
                        appendEscaped(phoneSb, it, html)
                        text = text.replace("[PHONE]", phoneSb.toString())
                    }

                // First and last name are joined by a space only when both exist, so a last name
                // alone gives no leading space.
                val nameSb = StringBuilder(16)
                senderForm.stringValueOf(SenderFormField.FIRST_NAME)
                    ?.let { appendEscaped(nameSb, it, html) }
                senderForm.stringValueOf(SenderFormField.LAST_NAME)
                    ?.let {
                        if (nameSb.isNotEmpty()) {
                            nameSb.append(" ")
                        }
                        appendEscaped(nameSb, it, html)
                    }
                // The placeholder is replaced only when some name was found. Otherwise [NAME]
                // stays literally in the text.
                if (nameSb.isNotEmpty()) {
                    text = text.replace("[NAME]", "$nameSb")
                }

                // The street is followed by a line break, then the zip code and the city. For
                // example, "1 Main St", break, then "75001 Paris". A city without a zip code still
                // gets a space after the street's break.
                val addressSb = StringBuilder(16)
                senderForm.stringValueOf(SenderFormField.STREET)
                    ?.let {
                        appendEscaped(addressSb, it, html)
                        appendLineBreak(addressSb, html)
                    }
                senderForm.stringValueOf(SenderFormField.ZIPCODE)
                    ?.let { appendEscaped(addressSb, it, html) }
                senderForm.stringValueOf(SenderFormField.CITY)
                    ?.let {
                        if (addressSb.isNotEmpty()) {
                            addressSb.append(" ")
                        }
                        appendEscaped(addressSb, it, html)
                    }
                if (addressSb.isNotEmpty()) {
                    text = text.replace("[ADDRESS]", "$addressSb")
                }

                // Add formatted square metters.
                var floorTilesNumber = "0"
                senderForm.numericValueOf(SenderFormField.ROOM_SURFACE)
                    ?.let { roomSquareMetterCount ->
                        text = text.replace(
                            "[ROOM_SURFACE]",
                            "${roomSquareMetterCount.setScale(1, RoundingMode.HALF_EVEN).toPlainString()}m²"
                        )

                        // The tile count is computed only inside the surface branch. Without a
                        // room surface, [FLOOR_TILES_COUNT] stays unreplaced.
                        if (text.contains("[FLOOR_TILES_COUNT]")) {
                            // Calculate the floor tiles number we need.
                            val floorLayoutConfiguration = items
                                .firstOrNull { floorLayoutGroup ->
                                    FloorLayout.usesFloorLayoutGeneration(floorLayoutGroup.configuration)
                                }
                                ?.configuration

                            floorLayoutConfiguration?.let {
                                // Uses the first accessory attached to the furniture instance as
                                // the tile whose surface divides the room.
                                val tileAccessory = it.accessoriesOnParent(Configuration.FURNITURE_INSTANCE_ID).firstOrNull()
                                tileAccessory?.surface()?.orNull()?.let { tileSurface ->
                                    if (tileSurface > BigDecimal.ZERO) {
                                        // Calculate the number of tiles
                                        val floorTilesCount =
                                            roomSquareMetterCount.divide(tileSurface, MathContext.DECIMAL64)
                                        // For example, 12 m² over a 0.36 m² tile gives
                                        // 33.33333333333333 under DECIMAL64 (16 significant
                                        // digits). That value is scaled by EXTRA_TILES_FACTOR and
                                        // then rounded half-even to a whole number.
                                        val floorTilesCountWithExtra =
                                            floorTilesCount
                                                .multiply(FloorLayout.EXTRA_TILES_FACTOR)
                                        // Add the tiles to text
                                        floorTilesNumber = "${
                                            floorTilesCountWithExtra
                                                .setScale(0, RoundingMode.HALF_EVEN).toPlainString()
                                        }"
                                    }
                                }
                            }
                            text = text.replace("[FLOOR_TILES_COUNT]", floorTilesNumber)
                        }
                    }
            }

            if (text.contains("[DATE]")) {
                // The date is replaced whether or not a sender form exists, using the current time
                // when the text is built.
                text = text.replace("[DATE]", formatShortDate(Date()))
            }

            return text
        }
    }
}
