package com.talrerel.quadenix.core.model.enums.fields

/** How a search field matches: a text contained in the value, or a minimum and a maximum. */
enum class FieldSearchType { CONTAINS, MINMAX }
