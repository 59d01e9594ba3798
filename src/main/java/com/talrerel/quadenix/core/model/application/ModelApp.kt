/*
 * Gives the model the app's settings and texts through Model.instance(). The Catalog methods give
 * the currency, price display and coefficient for one catalogue.
 */
package com.talrerel.quadenix.core.model.application

import com.talrerel.quadenix.core.model.enums.application.FormatType
import com.talrerel.quadenix.core.model.enums.application.Strings
import com.talrerel.quadenix.core.model.enums.prices.EcotaxMode
import com.talrerel.quadenix.core.model.enums.project.ProjectSorting
import com.talrerel.quadenix.core.model.enums.references.ReferencesMode
import com.talrerel.quadenix.core.model.objects.server.Catalog
import java.math.BigDecimal

/**
 * The app's settings and texts that the model reads.
 */
interface ModelApp {
    fun ecotaxMode(): EcotaxMode

    /**
     * ModelConfiguration reads the banner titles and the colon through this.
     */
    fun text(strings: Strings): String

    fun projectSorting(): ProjectSorting

    /**
     * ModelConfiguration.capitalizedWithColonAndFormat passes its colon-ended text here.
     */
    fun formatText(type: FormatType, text: String): String

    fun referencesMode(): ReferencesMode

    fun correctedCurrency(catalog: Catalog): String

    fun correctedPriceDisplay(catalog: Catalog): Boolean

    fun correctedPriceCoefficient(catalog: Catalog): BigDecimal

    fun setPriceDisplay(catalog: Catalog, shouldDisplay: Boolean)
}
