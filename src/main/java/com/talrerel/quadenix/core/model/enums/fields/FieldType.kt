package com.talrerel.quadenix.core.model.enums.fields

/** What a search field's value is: text, or a number. */
enum class FieldType { TEXT, NUMERIC }
