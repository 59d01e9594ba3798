package com.talrerel.quadenix.core.model.objects.runtime.search.generic.furnitures

import java.io.Serializable

/**
 * A field of the furniture's product sheet, by name, with the name it is shown with.
 */
class ProductSheetField(private val name: String, private val displayName: String = "") : Serializable {
    /** The name it is shown with; "" when the catalogue gives none. */
    fun name() = displayName

    /** Its name in a search, capitalised as a title. */
    fun searchName(title: Boolean): String = if (title) name.replaceFirstChar { it.titlecase() } else name
}
