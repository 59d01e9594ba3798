package com.talrerel.quadenix.android.runtimeObjects.navigation.catalog

import android.content.Context
import app.navigation.BaseNavigation
import app.wrap.AppContext
import com.talrerel.quadenix.core.datalayer.DataLayer
import com.talrerel.quadenix.core.model.objects.runtime.Configuration
import com.talrerel.quadenix.core.model.objects.server.Catalog
import com.talrerel.quadenix.core.model.objects.server.Category
import com.talrerel.quadenix.core.model.objects.server.Collection
import com.talrerel.quadenix.core.model.objects.server.Company
import com.talrerel.quadenix.core.model.objects.server.ParametricConfiguration
import io.reactivex.Single
import java.io.Serializable

/**
 * An item of the catalogue's navigation: what a screen of the catalogue shows (the children of a
 * category or a collection, the bookmarks, search results, a datasheet, a parametric step) and
 * of which catalogue. Two items are equal when they show the same thing; the scroll position
 * kept for the screen doesn't count.
 */
class CatalogItem(
    val type: Type,
    val category: Category?,
    val catalog: Catalog?,
    val kind: Kind = Kind.CATEGORY,
    val collection: Collection? = null,
    /** The furniture a datasheet shows, replaced by the loaded one once it is. */
    var configuration: Configuration? = null,
    val endAction: EndAction? = null,
    val datasheetTitle: String? = null,
    /** The company whose catalogue this is. */
    val company: Company? = AppContext.company()
) : BaseNavigation.NavigationItem, Serializable {
    enum class Type {
        ALL_CHILDREN, BOOKMARKS, CATALOGS, CATALOGS_FOR_SEARCH, COLLECTION, COLLECTION_FOR_REPLACEMENT, CONTACT_FORM,
        DATASHEET, DIRECT_CHILDREN, PARAMETRIC_DIMENSIONS, PARAMETRIC_DIMENSIONS_OPTISSIME, PARAMETRIC_ITEM_COUNT,
        PARAMETRIC_ITEM_COUNT_OPTISSIME, SEARCH_RESULTS, SPRINGBOARD
    }

    /** What the children of a catalogue or category are: a category, or the catalogue's lists. */
    enum class Kind { CATEGORY, MAIN_CATEGORIES, CATALOGS }

    /** What the last parametric step does. */
    enum class EndAction { VISUALIZE, ADD_TO_CART, DISPLAY_CATEGORY }

    enum class ChildrenType { DIRECT_CHILDREN, ALL_CHILDREN }

    /** How a furniture loaded by id is opened. */
    enum class OpenMode { VISUALIZE }

    /** The position the screen's list was scrolled to, kept when the screen is left. */
    var scrollPosition: Int? = null

    /** The niche configuration of the category, for its parametric steps, read once. */
    val parametricConfiguration: ParametricConfiguration? by lazy { category?.let { DataLayer.categories().parametricConfiguration(it) } }

    fun configuration() = configuration

    /** The root of a navigation is the catalogue's first level. */
    override fun isRoot() = category == null && collection == null

    override fun equals(other: Any?) = other is CatalogItem && other.type == type && other.kind == kind &&
        other.category == category && other.catalog == catalog && other.collection?.id() == collection?.id() &&
        other.endAction == endAction && other.configuration == configuration

    override fun hashCode() = (type.hashCode() * 31 + (category?.hashCode() ?: 0)) * 31 + (catalog?.hashCode() ?: 0)

    companion object {
        /** The item of a category, by id; an unknown id fails. */
        fun fromCategory(context: Context, categoryId: Long?): Single<CatalogItem> = Single.fromCallable {
            of(categoryId?.let { AppContext.categories().find(it) }, "$categoryId")
        }

        /** The item of a category, by its reference; an unknown reference fails. */
        fun fromCategory(context: Context, reference: String?): Single<CatalogItem> = Single.fromCallable {
            of(reference?.let { AppContext.categories().findByReference(it) }, "$reference")
        }

        /** The first level of a catalogue: its main categories. */
        fun rootOf(catalog: Catalog) = CatalogItem(Type.DIRECT_CHILDREN, null, catalog, Kind.MAIN_CATEGORIES)

        /** The same item shown as another type. */
        fun withType(origin: CatalogItem, type: Type) = CatalogItem(
            type, origin.category, origin.catalog, origin.kind, origin.collection, origin.configuration, origin.endAction,
            origin.datasheetTitle, origin.company
        )

        /** The items that show the children of the item's category. */
        fun childrenOf(origin: CatalogItem, childrenType: ChildrenType) = listOf(
            CatalogItem(
                if (childrenType == ChildrenType.ALL_CHILDREN) Type.ALL_CHILDREN else Type.DIRECT_CHILDREN,
                origin.category, origin.catalog, origin.kind, origin.collection, company = origin.company
            )
        )

        private fun of(category: Category?, key: String): CatalogItem {
            category ?: throw NoSuchElementException("No category $key")
            return CatalogItem(Type.DIRECT_CHILDREN, category, AppContext.catalogs().byId(category.catalogId()))
        }
    }
}
