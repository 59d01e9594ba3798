package com.talrerel.quadenix.core.data.manager

import app.core.database.DatabaseProvider
import app.database.query.QueryBuilder
import app.database.query.QueryCursor.ColumnType
import app.storage.cart.StorageManager
import com.talrerel.quadenix.core.model.objects.server.Catalog
import com.talrerel.quadenix.core.model.objects.server.Category
import com.talrerel.quadenix.core.model.objects.server.Document

/**
 * The user's cart and bookmarks, and the photos of the catalogue.
 */
object DataManager {
    @JvmStatic
    fun cart() = StorageManager.instance.cart

    @JvmStatic
    fun bookmarks() = StorageManager.instance.bookmarks

    @JvmStatic
    fun thumbnails() = Thumbnails

    /** The first photo of an item of the catalogue, from the documents table. */
    object Thumbnails {
        fun forCatalog(catalog: Catalog) = photoOf("catalog", catalog.id())

        fun forCategory(category: Category) = photoOf("category", category.id())

        fun forSlide(slideId: Long) = photoOf("home_slide", slideId)

        /** The photos, or all the documents, of the catalogue. */
        fun files(photosOnly: Boolean) = read { if (photosOnly) it.where("documents", "file_type", "photo") }

        /** The documents with these ids. */
        fun documents(ids: Collection<Long>) = read { it.whereIn("documents", "_id", ids) }

        private fun photoOf(fileableType: String, fileableId: Long): Document? = read {
            it.where("documents", "fileable_type", fileableType)
            it.where("documents", "fileable_id", fileableId)
            it.where("documents", "file_type", "photo")
        }.firstOrNull()

        private fun read(filter: (QueryBuilder) -> Unit): List<Document> {
            val query = QueryBuilder.create(150)
            query.select("documents", false, "_id", "url", "size", "directory")
            query.from("documents")
            filter(query)
            query.orderBy("documents", "position", QueryBuilder.SortOrder.ASC)
            val found = ArrayList<Document>()
            DatabaseProvider.database().query(query.toString(), ColumnType.LONG, ColumnType.STRING, ColumnType.LONG, ColumnType.STRING).use {
                while (it.moveToNext()) found.add(Document(it.getLong(0), it.getString(1)!!, it.asLongOrZero(2), it.getString(3)))
            }
            return found
        }
    }
}
