/*
 * Saves a cart by walking each project in the save data and, for projects with items, registering
 * it with the item manager, starting a configure call and inserting one cart row per item. Being a
 * () -> Unit, it can be handed to a runner such as runInTransaction. The configure result is
 * passed back through a shared reference, and each item receives the row id that insertAll returns
 * for it.
 */
package app.storage.cart

import app.database.query.ColumnValues
import app.database.query.TableValues
import app.wrap.AppContext
import com.talrerel.quadenix.core.model.objects.runtime.Configuration
import com.talrerel.quadenix.core.model.objects.runtime.Project
import com.talrerel.quadenix.core.model.objects.runtime.views.project.ProjectRecapView
import kotlin.jvm.internal.Ref

/**
 * configureFutureRef lets the caller read the configure result after invoke returns; it is
 * overwritten for each project, so it ends holding the result of the last project that had items.
 */
internal class CartSaveAction(
    private val saveData: CartSaveData,
    private val configureFutureRef: Ref.ObjectRef<Any?>
) : () -> Unit {
    override fun invoke() {
        var items: List<ProjectRecapView>
        var configureFuture: Any?
        for (project in saveData.projects) {
            var localProject: Project
            localProject = project.project()
            items = project.items()
            // Projects with no items are skipped before setProject and configure, so they leave
            // the item manager and the reference untouched.
            if (items.isEmpty()) {
                continue
            }
            AppContext.itemManager().setProject(localProject, false)
            val baseItemManager = AppContext.itemManager()
            configureFuture = baseItemManager.configure(
                localProject,
                saveData.name,
                saveData.options
            )
            configureFutureRef.element = configureFuture
            val rows: MutableList<ColumnValues> = ArrayList(items.size)
            val listsToInsert: MutableList<TableValues> =
                ArrayList(1 /* one table */)
            for (view in items) {
                val row = ColumnValues()
                // Takes the id from the project's own configuration, matched by instanceId, so
                // configuration_id refers to that stored configuration; the view's own (another
                // project's, when the cart saves a copy) keeps its id.
                row.put(
                    "configuration_id",
                    (localProject.getConfiguration(view.configuration.instanceId(), true).get() as Configuration).id
                )
                row.put("similarity_hashcode", view.hashCode())
                row.put("quantity", view.quantity)
                row.put("linked_project", localProject.id())
                rows.add(row)
            }
            listsToInsert.add(TableValues("cart", rows))
            // All rows of one project go in one batch to the cart table; the loop below assumes
            // ids comes back in row order, one per row.
            val ids = saveData.storage.database.insertAll(listsToInsert)
            // need to get the values from the insertAll
            for (i in 0 until items.size) {
                val item = items[i]
                // For example, with three items and ids [11, 12, 13], items[0] gets 11 and
                // items[2] gets 13, tying each view to its stored cart row.
                item.id = ids[i]
            }
        }
    }
}
