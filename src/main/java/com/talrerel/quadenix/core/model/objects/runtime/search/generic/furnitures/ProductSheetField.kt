package com.talrerel.quadenix.core.model.objects.runtime.search.generic.furnitures

import java.io.Serializable

/**
 * A field of the furniture's product sheet, by name.
 */
class ProductSheetField(private val name: String) : Serializable {
    /** Its name in a search, capitalised as a title. */
    fun searchName(title: Boolean): String = if (title) name.replaceFirstChar { it.titlecase() } else name
}
