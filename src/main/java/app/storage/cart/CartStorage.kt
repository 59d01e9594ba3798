/*
 * Stores cart rows that link a furniture configuration and a project with a quantity and a
 * similarity hash, and turns them back into ProjectRecapView objects. Reads walk a cursor on the
 * computation scheduler and resolve each row's project through a map that lasts one pass. Writes
 * run inside runInTransaction; creating rows is handed to CreateCartItemsTransaction, which
 * reports the project it used through a callback. Removal deletes cart rows by id, then deletes
 * linked projects that are neither visible nor hidden main projects and no longer have any cart
 * row.
 */
package app.storage.cart

import com.google.common.base.Optional
import app.database.query.ColumnValues
import app.database.query.QueryBuilder
import app.database.query.QueryCursor as DBResult
import app.database.query.TableValues
import com.talrerel.quadenix.core.datalayer.DataLayer
import com.talrerel.quadenix.core.model.objects.runtime.Project
import com.talrerel.quadenix.core.model.objects.runtime.views.project.ProjectRecapView
import com.talrerel.quadenix.core.model.objects.runtime.views.project.RecapViewsByProject
import io.reactivex.BackpressureStrategy
import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers

class CartStorage(
    storageManager: StorageManager,
    dataLayer: DataLayer.DataLayerType?
) : BaseStorage(storageManager, dataLayer) {
    override fun onCreate() {
        // Each row points at one configuration and one project; ON DELETE CASCADE removes cart
        // rows when either referenced row is deleted.
        database.execSQL(
            "CREATE TABLE cart (_id INTEGER PRIMARY KEY,similarity_hashcode INTEGER,configuration_id INTEGER," +
                    "quantity INTEGER,linked_project INTEGER, " +
                    "FOREIGN KEY (configuration_id) REFERENCES furniture_configuration (_id) ON DELETE CASCADE, " +
                    "FOREIGN KEY (linked_project) REFERENCES project (_id) ON DELETE CASCADE" +
                    " )"
        )
        database.execSQL("CREATE INDEX cart_configuration_id_idx ON cart(configuration_id ASC)")
        database.execSQL("CREATE INDEX cart_similarity_hashcode_idx ON cart(similarity_hashcode ASC)")
    }

    override fun onDrop() {
        // Drops the whole table, so onCreate() must run again before the cart is used.
        database.execSQL("DROP TABLE IF EXISTS cart")
    }

    // Columns in table order: _id, similarity_hashcode, configuration_id, quantity, linked_project
    private fun databaseResultFor(): DBResult {
        val builder = QueryBuilder.create(50)
        builder.select("cart", false)
        builder.from("cart")
        // The column types follow table order because extractCartItem reads by index: 0 is _id, 2
        // is configuration_id, 3 is quantity and 4 is linked_project.
        return database.query(
            builder.toString(),
            DBResult.ColumnType.LONG, DBResult.ColumnType.INT, DBResult.ColumnType.LONG,
            DBResult.ColumnType.INT, DBResult.ColumnType.LONG
        )
    }

    /**
     * Emits one view per cart row whose project and configuration both still resolve and skips the
     * other rows without error. The cursor is closed by use on completion and on failure, and
     * BUFFER keeps emitted views while downstream is slow.
     */
    fun items(): Flowable<ProjectRecapView> =
        Flowable.create<ProjectRecapView>({ subscriber ->
            databaseResultFor().use { content ->
                try {
                    // The map lives for one subscription, so ten rows spread over two projects
                    // call projectById only twice.
                    val cachedProjects = mutableMapOf<Long, Project>()
                    // Cancellation is checked before each row, so reading stops as soon as the
                    // subscriber goes away.
                    while (!subscriber.isCancelled && content.moveToNext()) {
                        val item = extractCartItem(content, cachedProjects)
                        if (item.isPresent) subscriber.onNext(item.get())
                    }
                    if (!subscriber.isCancelled) subscriber.onComplete()
                } catch (e: Exception) {
                    subscriber.onError(e)
                }
            }
        }, BackpressureStrategy.BUFFER).subscribeOn(Schedulers.computation())

    private fun extractCartItem(
        content: DBResult,
        cachedProjects: MutableMap<Long, Project>
    ): Optional<ProjectRecapView> {
        var cartItem: Optional<ProjectRecapView> = Optional.absent()
        // A null linked_project reads as 0 and is looked up like any other id.
        val projectId = content.asLongOrZero(4)
        val project: Optional<Project>
        if (cachedProjects.containsKey(projectId)) {
            project = Optional.of(cachedProjects[projectId]!!)
        } else {
            project = Optional.fromNullable(DataLayer.projectStorage().projectById(content.asLongOrZero(4)))
            // Only found projects are cached, so every row of a missing project repeats the
            // lookup.
            if (project.isPresent) cachedProjects[projectId] = project.get()
        }
        if (project.isPresent) {
            // The configuration has to belong to the row's project; if it does not, the row yields
            // absent and items() drops it.
            val configuration = project.get().getConfigurationByDBId(content.asLongOrZero(2))
            if (configuration.isPresent) {
                cartItem = Optional.of(ProjectRecapView.classicUsage(configuration.get(), project.get()))
                // The row _id is kept on the view so updateItemInfo and removeItemsFromCart can
                // target this row later.
                cartItem.get().setId(content.asLongOrZero(0))
                cartItem.get().quantity = content.asIntOrZero(3)
            }
        }
        return cartItem
    }

    /**
     * Both updates share one transaction, so the quantity and the variant change commit together
     * or not at all.
     */
    fun updateItemInfo(item: ProjectRecapView): Completable =
        Completable.fromAction {
            runInTransaction {
                val cartValues = ColumnValues()
                // Stores the view's hashCode() as it is at update time, so the value follows
                // whatever fields that hashCode uses.
                cartValues.put("similarity_hashcode", item.hashCode())
                cartValues.put("quantity", item.quantity)
                val cartValuesSet = mutableListOf(TableValues("cart", mutableListOf(cartValues)))
                val filter = QueryBuilder.whereClause("cart", "_id", item.id)
                database.updateAll(cartValuesSet, filter)

                val furniture = item.configuration.furniture()
                if (furniture.hasMultipleVariants()) {
                    val variantValues = ColumnValues()
                    variantValues.put(
                        "variant_id",
                        if (furniture.currentVariant().isPresent) furniture.currentVariant().get().id() else null
                    )
                    val furnitureValuesSet =
                        mutableListOf(TableValues("furniture_configuration", mutableListOf(variantValues)))
                    val filterConfiguration = QueryBuilder.whereClause(
                        "furniture_configuration",
                        "_id", item.configuration.id
                    )
                    database.updateAll(furnitureValuesSet, filterConfiguration)
                }
            }
        }.subscribeOn(Schedulers.computation())

    fun createCartItems(
        cartItems: List<RecapViewsByProject>,
        existingProject: Optional<Project>,
        createEditableCopy: Boolean
    ): Single<Optional<Project>> =
        Single.fromCallable {
            // Set from the callback inside the transaction and read after it returns; if the
            // callback never runs, the result is absent.
            var usedProject: Project? = null
            runInTransaction(
                CreateCartItemsTransaction(this@CartStorage, cartItems, existingProject, createEditableCopy) {
                    usedProject = it
                }
            )
            Optional.fromNullable(usedProject)
        }.subscribeOn(Schedulers.computation())

    /**
     * Collects every cart _id linked to projectId as one list and removes them through
     * removeItemsFromCart. The query runs on the subscribing thread, while the removal runs on the
     * computation scheduler.
     */
    fun removeProjectFromCart(projectId: Long?): Completable =
        Flowable.create<List<Long>>({ subscriber ->
            val builder = QueryBuilder.create(50)
            builder.select("cart", true, "_id")
            builder.from("cart")
            builder.where("cart", "linked_project", projectId)
            database.query(builder.toString(), DBResult.ColumnType.LONG).use { cursor ->
                try {
                    val ids = mutableListOf<Long>()
                    while (cursor.moveToNext()) ids.add(cursor.asLongOrZero(0))
                    if (!subscriber.isCancelled) {
                        subscriber.onNext(ids)
                        subscriber.onComplete()
                    }
                } catch (e: Exception) {
                    subscriber.onError(e)
                }
            }
        }, BackpressureStrategy.BUFFER).flatMapCompletable { removeItemsFromCart(it) }

    /**
     * Reads the linked project ids before deleting, because once the rows are gone those links can
     * no longer be found.
     */
    fun removeItemsFromCart(cartItemIds: List<Long>): Completable =
        Completable.fromAction {
            val projectIds = mutableListOf<Long>()
            val linkedProjectQuery = QueryBuilder.create(50)
            linkedProjectQuery.select("cart", true, "linked_project")
            linkedProjectQuery.from("cart")
            linkedProjectQuery.whereIn("cart", "_id", cartItemIds)
            database.query(linkedProjectQuery.toString(), DBResult.ColumnType.LONG)
                .use { cursor -> while (cursor.moveToNext()) projectIds.add(cursor.asLongOrZero(0)) }
            runInTransaction {
                database.delete("cart", QueryBuilder.whereClause("cart", "_id", cartItemIds))
            }
            val deletableProjectIds = mutableListOf<Long>()
            val projectQuery = QueryBuilder.create(50)
            projectQuery.select("project", true, "_id")
            projectQuery.from("project")
            projectQuery.whereIn("project", "_id", projectIds)
            // The project must be neither visible nor a hidden main project, and the NOT EXISTS
            // subquery, joining cart.linked_project to project._id, requires that no cart row
            // still points at it. For example, if rows 1 and 2 of invisible project 7 are removed,
            // project 7 is deleted; if row 3 also points at 7, it is kept.
            projectQuery.where("project", "is_visible", false)
            projectQuery.where("project", "is_hidden_main_project", false)
            val cartQuery = QueryBuilder.create(30)
            cartQuery.select("cart", false, "_id")
            cartQuery.from("cart")
            cartQuery.on("cart", "linked_project", "project", "_id")
            projectQuery.whereNotExists(cartQuery)
            database.query(projectQuery.toString(), DBResult.ColumnType.LONG)
                .use { cursor -> while (cursor.moveToNext()) deletableProjectIds.add(cursor.asLongOrZero(0)) }
            // This project deletion runs after the cart transaction has committed, not inside it.
            DataLayer.projectStorage().deleteProjects(deletableProjectIds)
        }.subscribeOn(Schedulers.computation())

    /**
     * The ids are read when emptyCart is called, on the caller's thread, so rows added before the
     * Completable is subscribed are not removed.
     */
    fun emptyCart(): Completable {
        val ids = mutableListOf<Long>()
        val builder = QueryBuilder.create(30)
        builder.select("cart", true, "_id")
        builder.from("cart")
        database.query(builder.toString(), DBResult.ColumnType.LONG)
            .use { cursor -> while (cursor.moveToNext()) ids.add(cursor.asLongOrZero(0)) }
        return removeItemsFromCart(ids)
    }
}
