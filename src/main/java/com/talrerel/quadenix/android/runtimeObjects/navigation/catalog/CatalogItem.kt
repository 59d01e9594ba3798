package com.talrerel.quadenix.android.runtimeObjects.navigation.catalog

import android.content.Context
import app.wrap.AppContext
import com.talrerel.quadenix.core.model.objects.server.Catalog
import com.talrerel.quadenix.core.model.objects.server.Category
import io.reactivex.Single
import java.io.Serializable

/**
 * An item of the catalogue's navigation.
 */
class CatalogItem(val type: Type, val category: Category?, val catalog: Catalog?) : Serializable {
    enum class Type { CATEGORY }

    companion object {
        /** The item of a category, by id; an unknown id fails. */
        fun fromCategory(context: Context, categoryId: Long?): Single<CatalogItem> = Single.fromCallable {
            of(categoryId?.let { AppContext.categories().find(it) }, "$categoryId")
        }

        /** The item of a category, by its reference; an unknown reference fails. */
        fun fromCategory(context: Context, reference: String?): Single<CatalogItem> = Single.fromCallable {
            of(reference?.let { AppContext.categories().findByReference(it) }, "$reference")
        }

        private fun of(category: Category?, key: String): CatalogItem {
            category ?: throw NoSuchElementException("No category $key")
            return CatalogItem(Type.CATEGORY, category, AppContext.catalogs().byId(category.catalogId()))
        }
    }
}
