package com.talrerel.quadenix.core.data.manager

import app.core.database.DatabaseProvider
import app.database.query.QueryBuilder
import app.database.query.QueryCursor.ColumnType
import app.storage.cart.StorageManager
import app.ui.factories.CacheManager
import com.talrerel.quadenix.android.TalrerelApplication
import com.talrerel.quadenix.core.datalayer.DataLayer
import com.talrerel.quadenix.core.model.objects.server.Catalog
import com.talrerel.quadenix.core.model.objects.server.Category
import com.talrerel.quadenix.core.model.objects.server.Document
import com.talrerel.quadenix.core.model.objects.server.Furniture
import com.talrerel.quadenix.core.model.objects.server.HomeSlide
import com.talrerel.quadenix.core.model.objects.server.Photo
import com.talrerel.quadenix.core.model.objects.server.PhotoPointOfInformation
import com.talrerel.quadenix.core.model.objects.server.ServerCapture
import com.talrerel.quadenix.core.tools.tools_3d.Point2D
import io.reactivex.Flowable
import io.reactivex.Scheduler
import io.reactivex.schedulers.Schedulers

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

    /** The trends: the home slides as the content server serves them now, kept in the cache. */
    @JvmStatic
    fun trends() = Trends

    /** The catalogue's content as the cache holds it. */
    @JvmStatic
    fun cache() = Cache

    object Trends {
        fun remote() = Fetcher(Schedulers.io()) {
            CacheManager(DatabaseProvider.database()).reload(TalrerelApplication.contentServerUrl(), "home_slides", "home_page_shortcuts", "photo_pois")
            DataLayer.homeSlides().slides()
        }
    }

    object Cache {
        fun remote() = Fetcher(Schedulers.trampoline()) { DataLayer.homeSlides().slides() }
    }

    /** Reads the items of a type; only home slides are read this way. */
    class Fetcher(private val scheduler: Scheduler, private val slides: () -> Flowable<HomeSlide>) {
        fun <T> fetch(type: Class<T>): Flowable<T> = Flowable.defer<T> {
            if (type != HomeSlide::class.java) throw IllegalArgumentException("Cannot fetch " + type.simpleName)
            slides().cast(type)
        }.subscribeOn(scheduler)
    }

    /** The first photo of an item of the catalogue, from the documents table; the photos and fonts of the catalogue. */
    object Thumbnails {
        fun forCatalog(catalog: Catalog) = photoOf("catalog", catalog.id())

        fun forCategory(category: Category) = photoOf("category", category.id())

        fun forSlide(slideId: Long) = photoOf("home_slide", slideId)

        fun forFurniture(furniture: Furniture) = photoOf("furniture", furniture.id())

        fun forCapture(capture: ServerCapture) = photoOf("capture", capture.id())

        /** The company's photo: the catalogue screens' background. */
        fun forCompany(): Document? = read {
            it.where("documents", "fileable_type", "company")
            it.where("documents", "file_type", "photo")
        }.firstOrNull()

        /** The document as a photo, with its points of interest. */
        fun photo(document: Document): Photo = photos(listOf(document)).single()

        /** The documents as photos with their points of interest, read in one query for 500 documents. */
        fun photos(documents: List<Document>): List<Photo> {
            val pois = HashMap<Long, MutableList<PhotoPointOfInformation>>()
            for (ids in documents.map { it.dbId().toString() }.chunked(500)) {
                DatabaseProvider.database().queryWithArgs(
                    "SELECT document_id, _id, x, y, furniture_id FROM photo_pois WHERE document_id IN " + ids.joinToString(", ", "(", ")") { "?" } + " ORDER BY _id",
                    ids.toTypedArray(), ColumnType.LONG, ColumnType.LONG, ColumnType.LONG, ColumnType.LONG, ColumnType.LONG
                ).use {
                    while (it.moveToNext()) pois.getOrPut(it.getLong(0)) { ArrayList() }
                        .add(PhotoPointOfInformation(it.getLong(1).toInt(), Point2D(it.getLong(2).toInt(), it.getLong(3).toInt()), it.getLong(4)))
                }
            }
            return documents.map { Photo(it, pois[it.dbId()] ?: emptyList()) }
        }

        /** The catalogue's symbols font: its first font document, if any. */
        fun fontOf(catalog: Catalog): Document? = DatabaseProvider.database().queryWithArgs(
            "SELECT _id, url, size, directory FROM documents WHERE fileable_type = ? AND fileable_id = ? AND file_type = ? ORDER BY position LIMIT 1",
            arrayOf("catalog", catalog.id().toString(), "font"), ColumnType.LONG, ColumnType.STRING, ColumnType.LONG, ColumnType.STRING
        ).use {
            if (it.moveToNext()) Document(it.getLong(0), it.getString(1)!!, it.asLongOrZero(2), it.getString(3)) else null
        }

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
