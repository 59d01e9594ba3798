/*
 * Exercises the storages that StorageManager.instance opens on the user's database, blocking on
 * each Rx result. The bookmarks test adds and removes ids. The cart tests add recap views of a
 * project, and each cart item links to a saved project: a hidden copy or, when asked, the user's
 * own project. Removing the items or emptying the cart deletes hidden copies, while projects in
 * the user's list stay.
 */
package app.storage.cart

import app.core.database.DatabaseHolder
import app.core.database.DatabaseProvider
import app.database.query.ColumnValues
import com.google.common.base.Optional
import com.talrerel.quadenix.core.datalayer.DataLayer
import com.talrerel.quadenix.core.model.objects.runtime.Configuration
import com.talrerel.quadenix.core.model.objects.runtime.Project
import com.talrerel.quadenix.core.model.objects.runtime.views.project.ProjectRecapView
import com.talrerel.quadenix.core.model.objects.runtime.views.project.RecapViewsByProject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import testsupport.AppTest

/** The storages of the user's database, as the start opens them. */
class StoragesTest : AppTest() {
    private val storages = StorageManager.instance

    @Test
    fun bookmarks() {
        val bookmarks = storages.bookmarks
        bookmarks.addBookmarks(listOf(31L, 32L)).blockingAwait()
        assertTrue(bookmarks.isInBookmarks(31))
        // Removing 99, which was never bookmarked, alongside 31 completes without error.
        bookmarks.removeBookmarks(listOf(31L, 99L)).blockingAwait()
        assertFalse(bookmarks.isInBookmarks(31))
        assertEquals(listOf(32L), bookmarks.bookmarks.toList().blockingGet())
    }

    /** A furniture of the loaded catalogue, in the catalogue cache. */
    private fun catalogueFurniture(id: Long) = (DatabaseProvider.get() as DatabaseHolder).database.insert("furnitures", ColumnValues().apply {
        // Inserts a minimal furniture row, then reads it back through DataLayer so the
        // configuration holds a loaded furniture.
        put("_id", id)
        put("reference", "REF-$id")
        put("name", "Chair $id")
    }).let { DataLayer.furnitures().getByIds(listOf(id)).blockingFirst() }

    /**
     * Builds one recap group for the project, with one classic-usage view per basic configuration.
     */
    private fun cartOf(project: Project) = listOf(RecapViewsByProject(project, project.basicConfigurations().map { ProjectRecapView.classicUsage(it, project) }))

    @Test
    fun cartItemsLinkToASavedCopyOfTheProject() {
        val cart = storages.cart
        val project = Project().apply { addConfiguration(Configuration(catalogueFurniture(41), null, false, true, false)) }
        // no editable copy asked for: none handed back
        assertFalse(cart.createCartItems(cartOf(project), Optional.absent(), false).blockingGet().isPresent)
        val item = cart.items().toList().blockingGet().single { it.configuration.furniture().id() == 41L }
        val saved = item.project()
        // The item's project already has an id, so it has been saved.
        assertNotEquals(null, saved.id())
        item.quantity = 3
        cart.updateItemInfo(item).blockingAwait()
        // The quantity change is persisted and seen when the items are read again.
        assertEquals(3, cart.items().toList().blockingGet().single { it.id == item.id }.quantity)

        // with no item left, the hidden copy goes too
        cart.removeItemsFromCart(listOf(item.id!!)).blockingAwait()
        assertTrue(cart.items().toList().blockingGet().none { it.id == item.id })
        // Removing the last item also deletes its hidden project copy.
        assertNull(DataLayer.projectStorage().projectById(saved.id()!!))
    }

    @Test
    fun anEditableCopyLeavesTheExistingProjectOutOfTheCart() {
        val cart = storages.cart
        val project = Project().apply {
            setName("Office")
            setSavedForUser()
            addConfiguration(Configuration(catalogueFurniture(42), null, false, true, false))
        }
        // Saving first gives the project an id, which the cart compares against below.
        DataLayer.projectStorage().save(project, null, ProjectStorage.SaveOptions())
        // the cart gets a copy; the project, the one edited, is handed back
        assertSame(project, cart.createCartItems(cartOf(project), Optional.of(project), true).blockingGet().get())
        val copy = cart.items().toList().blockingGet().single { it.configuration.furniture().id() == 42L }.project()
        // The copy is a separate project with its own id that keeps the original's name.
        assertNotEquals(project.id(), copy.id())
        assertEquals("Office", copy.name())

        assertFalse(cart.createCartItems(cartOf(project), Optional.of(project), false).blockingGet().isPresent)
        // saving the project again keeps the items already in the cart
        cart.createCartItems(cartOf(project), Optional.of(project), false).blockingGet()
        // The two calls without a copy each added an item tied to the project itself, so there are
        // 2.
        assertEquals(2, cart.items().filter { it.project().id() == project.id() }.count().blockingGet())
        cart.removeProjectFromCart(project.id()).blockingAwait()
        // a project of the user's list stays
        assertEquals("Office", DataLayer.projectStorage().projectById(project.id()!!)!!.name())

        cart.emptyCart().blockingAwait()
        assertEquals(0, cart.items().count().blockingGet())
        // Emptying the cart deletes the hidden copy made earlier.
        assertNull(DataLayer.projectStorage().projectById(copy.id()!!))
    }
}
