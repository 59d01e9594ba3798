package com.talrerel.quadenix.android.util

import android.content.Context
import com.talrerel.quadenix.core.model.objects.server.Catalog
import com.talrerel.quadenix.core.model.objects.server.Category

/** The names shown for the catalogue's items. */
object NameFormatter {
    fun format(context: Context, category: Category): String = category.name()

    fun format(context: Context, catalog: Catalog): String = catalog.name()

    /** The name; the fallback when it is null or empty, "" when both are. */
    fun format(context: Context, name: String?, fallback: String?): String =
        name?.takeIf { it.isNotEmpty() } ?: fallback ?: ""
}
