package com.talrerel.quadenix.core.model.objects.runtime.views.configuration.generic

/**
 * Distinct ids; each header value is one below its items value.
 */
internal const val FIRST_HEADER: Int = 3

internal const val FIRST_ITEMS: Int = 4

internal const val SECOND_HEADER: Int = 6

internal const val SECOND_ITEMS: Int = 7
