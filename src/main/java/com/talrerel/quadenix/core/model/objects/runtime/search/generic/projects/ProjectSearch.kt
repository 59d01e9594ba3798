/*
 * Keeps the texts and maxima typed per predefined search field and tests projects against them.
 * setValue stores trimmed text under the field's predefined key and drops blank input. matches
 * then requires every stored text to hit, and the maximum price, when it is a number, to bound the
 * total price.
 */
package com.talrerel.quadenix.core.model.objects.runtime.search.generic.projects

import com.talrerel.quadenix.core.model.enums.fields.FieldSearchType
import com.talrerel.quadenix.core.model.enums.project.SearchField
import com.talrerel.quadenix.core.model.objects.runtime.LocalTag
import com.talrerel.quadenix.core.model.objects.runtime.Project
import com.talrerel.quadenix.core.model.objects.runtime.search.generic.Field
import com.talrerel.quadenix.core.model.objects.runtime.search.generic.Search
import java.math.BigDecimal

/**
 * A search among the user's projects: a text contained in the name or in a category of tags, and
 * a minimum and a maximum of the total price.
 */
class ProjectSearch : Search<Field> {
    private val values = HashMap<SearchField, String>()
    private val maxValues = HashMap<SearchField, String>()

    /**
     * value and setValue key their maps through this, so two ProjectFields with the same
     * predefined field share one value; a non-ProjectField or an absent predefined field throws.
     */
    private fun attribute(field: Field) = (field as ProjectField).predefined.get()

    override fun value(field: Field, max: Boolean): String? = (if (max) maxValues else values)[attribute(field)]

    override fun setValue(field: Field, value: String?, max: Boolean) {
        val map = if (max) maxValues else values
        // " oak " is stored as "oak"; a blank value removes the key, so isEmpty stays accurate.
        if (value.isNullOrBlank()) map.remove(attribute(field)) else map[attribute(field)] = value.trim()
    }

    override fun isRange(field: Field) = (field as ProjectField).searchType == FieldSearchType.MINMAX

    override fun reset() {
        values.clear()
        maxValues.clear()
    }

    override fun isEmpty() = values.isEmpty() && maxValues.isEmpty()

    /** Whether the project meets every value; a price bound that is not a number is left out. */
    fun matches(project: Project): Boolean = values.all { (attribute, text) ->
        when (attribute) {
            SearchField.NAME -> contains(project.name(), text)
            // In values, PRICE is the minimum: "100" keeps projects whose total price is at least
            // 100, while a text that is not a number matches every project.
            SearchField.PRICE -> text.toBigDecimalOrNull()?.let { project.totalPrice >= it } ?: true
            SearchField.CUSTOMER -> project.tagsOfCategory(LocalTag.ProjectTagCategory.CUSTOMER_NAME).any { contains(it.name, text) }
            SearchField.USER_LOGIN -> project.tagsOfCategory(LocalTag.ProjectTagCategory.USER_LOGIN).any { contains(it.name, text) }
            SearchField.CUSTOM_TAGS -> project.tagsOfCategory(LocalTag.ProjectTagCategory.CUSTOM).any { contains(it.name, text) }
        }
    } && maxValues[SearchField.PRICE]?.toBigDecimalOrNull().let { max: BigDecimal? -> max == null || project.totalPrice <= max }

    private fun contains(value: String?, text: String) = value?.contains(text, ignoreCase = true) == true
}
