package com.talrerel.quadenix.core.model.objects.runtime.search.generic.furnitures

import com.google.common.base.Optional
import com.talrerel.quadenix.core.model.enums.fields.FieldSearchType
import com.talrerel.quadenix.core.model.enums.furniture.SearchField
import java.io.Serializable

/**
 * A field the furniture can be searched by: a product sheet field, how it matches, and the search
 * field the app knows it as. Two fields are equal when their predefined fields and names are.
 */
class FurnitureField(val productSheetField: ProductSheetField, val searchType: FieldSearchType, val predefined: Optional<SearchField>) : Serializable {
    override fun equals(other: Any?) =
        other is FurnitureField && other.predefined == predefined && other.productSheetField.searchName(false) == productSheetField.searchName(false)

    override fun hashCode() = 31 * predefined.hashCode() + productSheetField.searchName(false).hashCode()
}
