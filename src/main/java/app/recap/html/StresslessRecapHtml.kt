/*
 * Builds the pieces of a Stressless order recap as HTML strings: a stylesheet, a title block with
 * the generation date, a table header, one row per furniture item and a footer with the project
 * total. Each function writes into a StringBuilder that the caller passes in. Nested content is
 * first built in a scratch StringBuilder and then wrapped by appendTag with a class attribute. The
 * header, furniture rows and footer all use the twelve-unit column grid from css, so their cells
 * line up. All prices come from RecapControllerImpl.priceSummary with "-" as the default value and
 * markupNewlines off.
 */
package app.recap.html

import app.datalayer.utils.formatShortDate
import app.html.appendTag
import app.html.appendTitle
import app.html.wrap
import com.talrerel.quadenix.core.model.objects.runtime.Project
import com.talrerel.quadenix.core.model.objects.runtime.views.configuration.ConfigurationViewFurniture
import com.talrerel.quadenix.core.model.objects.runtime.views.configuration.ConfigurationViewPart
import com.talrerel.quadenix.core.model.objects.runtime.views.configuration.generic.ConfigurationViewType
import com.talrerel.quadenix.core.model.objects.runtime.views.project.ProjectRecapView
import com.talrerel.quadenix.core.model.objects.server.Accessory
import com.talrerel.quadenix.core.model.objects.server.Catalog
import com.talrerel.quadenix.core.model.utils.StresslessTextsUtils
import java.math.BigDecimal
import java.util.Date
import quadenix.controller.recap.RecapController
import quadenix.controller.recap.RecapControllerImpl

/**
 * Holds no state; every function builds its HTML from its arguments and the current date.
 */
internal object StresslessRecapHtml {
    // Stylesheet for the Stressless recap HTML.
    internal val css: () -> String = {
        """<style>
                body{
                    font-family: Roboto, sans serif;
                }
                 .row{
                     width: 94%;
                     overflow: auto;
                     border-width: 1px;
                     height: auto;
                     margin-right: auto;
                     margin-left: auto;
                }
                 .row-table{
                     border-bottom-style: solid;
                     padding-bottom: 6px;
                     padding-top: 6px;
                }
                 .row-big{
                     padding-bottom: 10px;
                     padding-top: 2px;
                }
                 .row-start{
                     padding-bottom: 10px;
                     padding-top: 80px;
                }
                 .column{
                     width:100%;
                     height: auto;
                     float: left;
                     padding-left: .9375rem;
                     padding-right: .9375rem;
                     box-sizing: border-box;
                }
                 .large-1{
                     width: 8.33333%;
                }
                 .large-2{
                     width: 16.66667%;
                }
                 .large-3{
                     width: 25%;
                }
                 .large-4{
                     width: 33.33333%;
                }
                 .large-5{
                     width: 41.66667%;
                }
                 .large-6{
                     width: 50%;
                }
                 .large-7{
                     width: 58.33333%;
                }
                 .large-8{
                     width: 66.66667%;
                }
                 .large-9{
                     width: 75%;
                }
                 .large-10{
                     width: 83.33333%;
                }
                 .large-11{
                     width: 91.66667%;
                }
                 .large-12{
                     width: 100%;
                }
                 p {
                     margin: 0;
                     padding: 0;
                }
                 .pid{
                     font-style: italic;
                }
                 .main-item{
                     font-weight: bold;
                }
        </style>"""
    }

    /**
     * Writes the column titles, using the same widths as appendFurnitureRow, so each title sits
     * over its cells.
     */
    internal fun appendTableHeader(builder: StringBuilder) {
        // The four cells go into a separate builder so they can be wrapped together in a single
        // row tag.
        val tableHeaderBuilder = StringBuilder()
        // The widths are 1 + 7 + 2 + 2 = 12 grid units, which is the full width of the .large-12
        // class.
        tableHeaderBuilder.appendTag(
            "Qty",
            "class=\"column large-1\"",
            uriEncodeContent = true
        )
        tableHeaderBuilder.appendTag(
            "Description",
            "class=\"column large-7\"",
            uriEncodeContent = true
        )
        tableHeaderBuilder.appendTag(
            "Unit price",
            "class=\"column large-2\"",
            uriEncodeContent = true
        )
        tableHeaderBuilder.appendTag(
            "Amount",
            "class=\"column large-2\"",
            uriEncodeContent = true
        )
        // row-table gives the header the same solid bottom border and padding as each furniture
        // row.
        builder.appendTag(
            tableHeaderBuilder.toString(),
            "class=\"row row-table\"",
            uriEncodeContent = true
        )
    }

    /**
     * Adds the title block, whose row-start class leaves 80px of space above it.
     */
    internal fun StringBuilder.appendSummaryHeader() {
        this.appendTag(
            StringBuilder().run {
                this.appendTitle(
                    "Stressless® Proposed Order Summary",
                    true
                )
                this.append("Date Generated: ")
                // The date is read when this line runs, so it shows when the recap was generated,
                // not when the project was made.
                this.append(Date().formatShortDate())
                this.append("<br/>")
                this.toString()
            },
            "class=\"row row-start\"",
            uriEncodeContent = true
        )
    }

    // One table row for a furniture item: quantity, description with its accessories, unit price and amount.
    internal fun StringBuilder.appendFurnitureRow(
        recapView: ProjectRecapView,
        furnitureItem: ConfigurationViewFurniture,
        generationInfo: RecapController.HtmlRecapGenerationInfo
    ) {
        // A single catalog is used for both price cells of the row.
        val catalog = furnitureItem.configuration.requireCatalog()
        // Taken from the whole recap view rather than from furnitureItem, and limited to ACCESSORY
        // and SHADE items. The cast assumes each of these items is a ConfigurationViewPart; any
        // other class throws ClassCastException.
        val parts = recapView.items
            .filter { it.type in listOf(ConfigurationViewType.ACCESSORY, ConfigurationViewType.SHADE) }
            .map { it as ConfigurationViewPart }
        this.appendTag(
            StringBuilder().run {
                // The quantity is that of the recap view, so it is shared by all items in the
                // view.
                this.appendTag(
                    recapView.quantity.toString(),
                    "class=\"column large-1\"",
                    uriEncodeContent = true
                )
                this.appendTag(
                    StringBuilder().run {
                        // A null description adds an empty string, so the builder stays empty and
                        // no leading break is written before the accessories.
                        this.append(StresslessTextsUtils.stresslessDescription(furnitureItem.configuration) ?: "")
                        // Only parts whose part is an Accessory add a line. Other parts, and
                        // accessories with a blank description, add nothing, so no empty lines are
                        // joined. Three accessories give "a<br/>b<br/>c", after a "<br/>" when
                        // the furniture has a description.
                        val accessoryLines = parts.map {
                            (it.part as? Accessory)?.let { accessory ->
                                StresslessTextsUtils.stresslessDescription(accessory)
                            } ?: ""
                        }.filter { it.isNotBlank() }
                        if (this.isNotEmpty() && accessoryLines.isNotEmpty()) {
                            this.append("<br/>")
                        }
                        // With no accessory lines, joinToString gives an empty string, so only the
                        // description stays.
                        this.append(accessoryLines.joinToString("<br/>"))
                        this.toString()
                    },
                    "class=\"column large-7\"",
                    uriEncodeContent = true
                )
                // The Unit price cell, filled from totalPrice(false); the Amount cell below uses
                // totalPrice(true). This order matches the order of the header cells.
                this.appendTag(
                    RecapControllerImpl.priceSummary(
                        catalog = catalog,
                        amount = recapView.totalPrice(false),
                        ecoTax = BigDecimal.ZERO,
                        generationInfo = generationInfo,
                        defaultValue = "-",
                        markupNewlines = false
                    ),
                    "class=\"column large-2\"",
                    uriEncodeContent = true
                )
                this.appendTag(
                    RecapControllerImpl.priceSummary(
                        catalog = catalog,
                        amount = recapView.totalPrice(true),
                        ecoTax = BigDecimal.ZERO,
                        generationInfo = generationInfo,
                        defaultValue = "-",
                        markupNewlines = false
                    ),
                    "class=\"column large-2\"",
                    uriEncodeContent = true
                )
                // The four cell tags become the content of the outer row tag.
                this.toString()
            },
            "class=\"row row-table\"",
            uriEncodeContent = true
        )
    }

    /**
     * Appends detailedInfo and then a total row, so the caller's rows appear above the total.
     */
    internal fun StringBuilder.appendProjectFooter(
        mainCatalog: Catalog,
        project: Project,
        detailedInfo: StringBuilder,
        generationInfo: RecapController.HtmlRecapGenerationInfo
    ) {
        val summary = StringBuilder().run {
            // The label cell spans 10 units and the price cell 2, which fills the 12-unit grid.
            // The price lines up under the Amount column.
            this.appendTag(
                "Total".wrap(true),
                "class=\"column large-10\"",
                uriEncodeContent = true
            )
            // Uses the project totals and the main catalog rather than any single furniture
            // configuration. The project ecotax is passed here, although every row passed zero.
            this.appendTag(
                RecapControllerImpl.priceSummary(
                    catalog = mainCatalog,
                    amount = project.totalPrice,
                    ecoTax = project.totalEcotax,
                    generationInfo = generationInfo,
                    defaultValue = "-",
                    markupNewlines = false
                ),
                "class=\"column large-2\"",
                uriEncodeContent = true
            )
            this.toString()
        }
        // Only the text of detailedInfo is read here; that builder is not changed.
        this.append(detailedInfo.toString())
        this.appendTag(
            summary,
            "class=\"row row-table\"",
            uriEncodeContent = true
        )
    }
}
