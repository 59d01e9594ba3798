package com.talrerel.quadenix.android.util.category

import android.content.Context
import com.talrerel.quadenix.core.model.objects.server.Category

/** The label shown with a category's image. */
object CategoryImage {
    fun create(context: Context, category: Category): String = category.name()
}
