/*
 * Robolectric tests of the projects screen reached from the main activity's drawer. open() starts
 * the catalogue, empties the cart and the stored user projects, builds MainActivity, saves each
 * named project through the cart controller and then picks the projects item in the drawer. The
 * tests click rows, bottom-bar buttons, dialogs and Back. Helpers find the views by id, and idle()
 * runs after each action so queued main-looper work lands before the next assertion. Assertions
 * check both what the screen shows and what DataLayer's project storage holds. The @After hook
 * clears the stored project sorting, so each test starts from the default newest-first order.
 */
package com.talrerel.quadenix.android.activities.fragments.projects

import android.content.Intent
import android.os.Looper
import android.text.Spanned
import android.view.View
import android.view.ViewGroup
import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.ListView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import com.google.android.material.textfield.TextInputLayout
import com.talrerel.quadenix.android.activities.fragments.dialogs.SortingDialog
import com.talrerel.quadenix.core.controller.utils.ConfiguratorNavigation
import com.talrerel.quadenix.core.model.enums.project.ProjectSorting
import com.talrerel.quadenix.core.model.objects.runtime.ItemSorting
import org.junit.After
import org.junit.Assert.assertFalse
import sdk.preferences.Preferences
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import cart.controller.CartControllerImpl
import com.google.common.base.Optional
import com.talrerel.quadenix.android.activities.BaseActivity
import com.talrerel.quadenix.android.activities.MainActivity
import com.talrerel.quadenix.android.activities.splashscreen.SplashScreenActivity.SplashscreenDownloadMode
import com.talrerel.quadenix.android.interfaces.controllers.AppProjectController
import com.talrerel.quadenix.android.interfaces.controllers.ControllerBase.CatalogVisualization
import com.talrerel.quadenix.android.optimumambiance.R
import com.talrerel.quadenix.android.util.NavigationClickableSpan
import com.talrerel.quadenix.core.controller.utils.FurnitureNavigator
import com.talrerel.quadenix.core.controller.utils.SubscriptionHelper
import com.talrerel.quadenix.core.data.manager.DataManager
import com.talrerel.quadenix.core.datalayer.DataLayer
import com.talrerel.quadenix.core.model.objects.runtime.Configuration
import com.talrerel.quadenix.core.model.objects.runtime.LocalTag
import com.talrerel.quadenix.core.model.objects.runtime.Project
import com.talrerel.quadenix.core.model.objects.runtime.views.project.ProjectRecapView
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import testsupport.AppTest
import testsupport.Catalogue
import testsupport.waitFor
import java.time.Duration

/** The projects screen, from the main activity's drawer, on projects saved from the cart. */
class ProjectsTest : AppTest() {
    /**
     * Set only by open(), so the activity, controller and screen getters below throw if a test
     * uses them before calling open().
     */
    private lateinit var main: ActivityController<MainActivity>
    private val activity get() = main.get()
    private val controller get() = activity.controllers.get(CatalogVisualization.PROJECTS_IN_ACTIVITY) as AppProjectController
    /**
     * Looked up again on every access, so it returns whatever fragment content_frame holds now.
     * The cast fails while the drawer shows another item.
     */
    private val screen get() = activity.supportFragmentManager.findFragmentById(R.id.content_frame) as ProjectFragment

    /**
     * Five rounds, each advancing the main looper by 400 ms of simulated time, for 2 s in all. The
     * 10 ms real sleep between rounds lets work finishing on other threads post back to the looper
     * before the next round runs it.
     */
    private fun idle() = repeat(5) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        Thread.sleep(10)
    }

    private fun configuration(id: Long): Configuration {
        var configuration: Configuration? = null
        // The furniture arrives through the success consumer. The error consumer rethrows, and
        // waitFor polls until the success consumer has stored a configuration.
        FurnitureNavigator.loadFurniture(id, Optional.absent(), SubscriptionHelper(), Consumer { configuration = it }, Consumer { throw it })
        waitFor("the furniture") { configuration != null }
        return configuration!!
    }

    /** The user's projects, each saved from the cart as an editable copy; then the projects screen. */
    private fun open(vararg projects: Pair<String, List<Long>>) {
        // The catalogue is started with the download required, and the result seeds the activity's
        // intent below.
        val start = Catalogue.start(SplashscreenDownloadMode.REQUIRED)
        DataManager.cart().emptyCart().blockingAwait()
        // Deletes every stored user project, so projects saved by earlier tests never show up in
        // the lists asserted.
        DataLayer.projectStorage().deleteProjects(DataLayer.projectStorage().userProjects().map { it.id()!! })
        // setup() takes the activity through its start-up lifecycle. The extra opens HOME first,
        // so the projects screen is only reached through drawer().
        main = Robolectric.buildActivity(MainActivity::class.java, Intent(start).putExtra(MainActivity.EXTRA_DRAWER_ITEM, BaseActivity.DrawerItem.HOME.name)).setup()
        idle()
        // Saved in argument order. The default list shows the newest first and "Oldest first"
        // follows this order: with Living room then Bedroom, the list reads Bedroom, Living room.
        for ((name, furniture) in projects) save(name, furniture)
        drawer(BaseActivity.DrawerItem.PROJECTS)
    }

    private fun save(name: String, furniture: List<Long>) {
        val cart = activity.controllers.get(CatalogVisualization.CART_IN_ACTIVITY) as CartControllerImpl
        val project = Project().apply { setName(name) }
        furniture.forEach { project.addConfiguration(configuration(it)) }
        // Each project gets one custom tag, "tag-<name>", which the search keyword suggestions and
        // the details tag list below expect.
        project.tags().add(LocalTag("tag-$name", LocalTag.ProjectTagCategory.CUSTOM))
        // Saves the project through the cart, passing one recap view per basic configuration and
        // the project itself. Any error is rethrown into the test.
        cart.addToCart(SubscriptionHelper(), Action {}, Consumer { throw it },
            project.basicConfigurations().map { ProjectRecapView.classicUsage(it, project) }, Optional.of(project), true)
        idle()
    }

    private fun drawer(item: BaseActivity.DrawerItem) {
        // Clicks the drawer row whose position equals the enum ordinal, so this relies on the
        // drawer listing its items in DrawerItem order.
        activity.requireViewById<ListView>(R.id.drawer_menu).performItemClick(null, item.ordinal, 0)
        idle()
    }

    /**
     * Measures and lays out the recycler at a fixed 1080 by 4000 px so it attaches its rows under
     * Robolectric. Only the attached children are returned, so rows beyond 4000 px would be
     * missing.
     */
    private fun rows(): List<View> = (screen.requireView().findViewById<RecyclerView>(R.id.fragment_project_list_recycler)!!).run {
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 4000)
        (0 until childCount).map { getChildAt(it) }
    }

    private fun names() = rows().map { it.requireViewById<TextView>(R.id.item_project_name).text.toString() }

    @After
    fun sorting() {
        // Removes the stored order, then resets ItemSorting's project sorting so the next test
        // reads the default again.
        Preferences.instance.remove("PROJECT_SORTING")
        ItemSorting.invalidateProjectSorting()
    }

    private fun view(id: Int): View = screen.requireView().requireViewById(id)

    /** The bottom bar's back button, then the delete, sort and search buttons the screen added. */
    private fun buttons() = (view(R.id.fragment_project_bottom_buttons) as ViewGroup).let { bar -> (0 until bar.childCount).map(bar::getChildAt) - view(R.id.fragment_project_buttons_spacer) }

    /**
     * One flag per button in the order back, delete, sort, search. The spacer is already removed
     * by buttons().
     */
    private fun shown() = buttons().map { it.visibility == View.VISIBLE }

    /**
     * The drawable resource the toolbar's navigation icon was created from, read through
     * Robolectric's shadow.
     */
    private fun navigationIcon() = shadowOf(activity.requireViewById<Toolbar>(R.id.toolbar).navigationIcon).createdFromResId

    /** The search panel's inputs: name, price min and max, customer, seller, keyword. */
    private fun inputs(): List<EditText> = (view(R.id.search_panel_simple) as ViewGroup).getChildAt(0).let { it as ViewGroup }.let { grid ->
        (0 until grid.childCount).map(grid::getChildAt).flatMap { row ->
            listOf(R.id.item_search_field_min, R.id.item_search_field_max).map { row.requireViewById<TextInputLayout>(it) }.filter { it.visibility == View.VISIBLE }.map { it.editText!! }
        }
    }

    @Test
    fun theProjectsScreenWalksFromTheListToADetailsAndBack() {
        open("Living room" to listOf(101L), "Bedroom" to listOf(201L))
        assertEquals("Projects", activity.title.toString())
        assertEquals(R.drawable.ic_menu, navigationIcon())
        // Living room was saved first, so the newest-first list puts Bedroom above it.
        assertEquals(listOf("Bedroom", "Living room"), names())
        // Row 1 is Living room.
        rows()[1].performClick()
        idle()
        assertEquals("Projects/Living room", activity.title.toString())
        assertEquals(R.drawable.ic_back, navigationIcon())
        // the parent level is a link back to the list
        val title = activity.title as Spanned
        // single() fails unless the title carries exactly one navigation link.
        val link = title.getSpans(0, title.length, NavigationClickableSpan::class.java).single()
        assertEquals("Projects", title.subSequence(title.getSpanStart(link), title.getSpanEnd(link)).toString())
        link.onClick(view(R.id.fragment_project_container))
        idle()
        assertEquals("Projects", activity.title.toString())
        // the Back key and the bottom bar's back button walk up too; at the root the screen leaves back to the activity
        rows()[0].performClick()
        idle()
        activity.onBackPressedDispatcher.onBackPressed()
        idle()
        assertEquals("Projects", activity.title.toString())
        rows()[0].performClick()
        idle()
        buttons()[0].performClick()
        idle()
        assertEquals("Projects", activity.title.toString())
        // At the root the screen does not consume Back, so false leaves it to the activity.
        assertFalse(screen.onBackPressed())
    }

    @Test
    fun theProjectsOpenedAgainFromTheDrawerShowTheStoredProjects() {
        open("Living room" to listOf(101L))
        drawer(BaseActivity.DrawerItem.HOME)
        save("Bedroom", listOf(201L))
        // Bedroom was saved while HOME was shown, so it must come from storage when the projects
        // screen opens again.
        drawer(BaseActivity.DrawerItem.PROJECTS)
        assertEquals(listOf("Bedroom", "Living room"), names())
        // At the root the back button is hidden, and delete, sort and search are shown.
        assertEquals(listOf(false, true, true, true), shown())
    }

    @Test
    fun theBottomBarShowsWhatTheItemAllowsAndDeletesTheListedProjects() {
        open("Living room" to listOf(101L), "Bedroom" to listOf(201L))
        assertEquals(listOf(false, true, true, true), shown())
        rows()[0].performClick()
        idle()
        // In a project's details only the back button remains.
        assertEquals(listOf(true, false, false, false), shown())
        activity.onBackPressedDispatcher.onBackPressed()
        idle()
        // The ids are captured before deleting so the projects can still be looked up by id
        // afterwards.
        val ids = DataLayer.projectStorage().userProjects().map { it.id()!! }
        // Button 1 is delete, which acts on every listed project.
        buttons()[1].performClick()
        idle()
        assertEquals(emptyList<String>(), names())
        assertEquals(View.VISIBLE, view(R.id.fragment_project_list_empty).visibility)
        // With the list empty, delete hides as well, and sort and search stay.
        assertEquals(listOf(false, false, true, true), shown())
        // the projects are archived, not removed: the cart may still hold them
        assertEquals(listOf(false, false), ids.map { DataLayer.projectStorage().projectById(it)!!.isSavedForUser })
    }

    @Test
    fun theSortDialogStoresTheOrderAndTheListFollows() {
        open("Living room" to listOf(101L), "Bedroom" to listOf(201L), "Office" to listOf(101L, 103L))
        // Office was saved last, so the default newest-first order puts it first.
        assertEquals(listOf("Office", "Bedroom", "Living room"), names())
        fun sortBy(label: String) {
            // Button 2 opens the sort dialog, which is found below by its "SORT" tag in the
            // screen's child fragments.
            buttons()[2].performClick()
            idle()
            val dialog = (screen.childFragmentManager.findFragmentByTag("SORT") as SortingDialog).dialog as AlertDialog
            val options = (0 until dialog.listView.adapter.count).map { dialog.listView.adapter.getItem(it).toString() }
            assertEquals(6, options.size)
            // The option is clicked by its label's position. A label that is not offered gives -1.
            dialog.listView.performItemClick(null, options.indexOf(label), 0)
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            idle()
        }
        sortBy("Name, A to Z")
        // The choice is stored as the enum ordinal under "PROJECT_SORTING", which the @After hook
        // removes.
        assertEquals(ProjectSorting.NAME.ordinal, Preferences.instance.getInt(activity, "PROJECT_SORTING"))
        assertEquals(listOf("Bedroom", "Living room", "Office"), names())
        sortBy("Price, highest first")
        assertEquals(listOf("Office", "Living room", "Bedroom"), names())
        sortBy("Oldest first")
        // Oldest first matches the save order in open().
        assertEquals(listOf("Living room", "Bedroom", "Office"), names())
    }

    @Test
    fun theSearchFiltersTheListWithSuggestionsAndItsResetClearsIt() {
        open("Living room" to listOf(101L), "Bedroom" to listOf(201L), "Office" to listOf(101L, 103L))
        // Button 3 opens the search panel.
        buttons()[3].performClick()
        idle()
        assertEquals(View.VISIBLE, view(R.id.search_panel).visibility)
        // All four bottom buttons hide while the panel is open.
        assertEquals(listOf(false, false, false, false), shown())
        // name, price min and max, customer, seller, keyword; the keyword suggests the projects' tags
        assertEquals(6, inputs().size)
        val keyword = inputs()[5] as AutoCompleteTextView
        // One suggestion per project tag, in alphabetical order.
        assertEquals(listOf("tag-Bedroom", "tag-Living room", "tag-Office"), (0 until keyword.adapter.count).map { keyword.adapter.getItem(it) })
        val name = inputs()[0] as AutoCompleteTextView
        // The name field suggests the three project names.
        assertEquals(3, name.adapter.count)

        // Each of the three names contains "o", so it is the 1000 minimum price in the next field
        // that leaves Bedroom out.
        inputs()[0].setText("o")
        inputs()[1].setText("1000")
        view(R.id.search_panel_apply).performClick()
        idle()
        // A search adds a "Search results" level to the title.
        assertEquals("Projects/Search results", activity.title.toString())
        assertEquals(listOf("Office", "Living room"), names())
        assertEquals(View.GONE, view(R.id.search_panel).visibility)
        // In the results the back button shows alongside the other three.
        assertEquals(listOf(true, true, true, true), shown())
        assertEquals(activity.getColor(R.color.buttons_themable_neutral_background), buttons()[3].backgroundTintList!!.defaultColor)

        buttons()[3].performClick()
        idle()
        // The name and the minimum price stay from the last search. The maximum of 2000 and the
        // keyword "office" narrow the result to Office.
        inputs()[2].setText("2000")
        inputs()[5].setText("office")
        view(R.id.search_panel_apply).performClick()
        idle()
        assertEquals(listOf("Office"), names())

        buttons()[3].performClick()
        idle()
        // Reset empties all six fields. Applying with nothing filled returns to the plain list
        // titled "Projects".
        view(R.id.search_panel_reset).performClick()
        idle()
        assertEquals(listOf("", "", "", "", "", ""), inputs().map { it.text.toString() })
        view(R.id.search_panel_apply).performClick()
        idle()
        assertEquals("Projects", activity.title.toString())
        assertEquals(listOf("Office", "Bedroom", "Living room"), names())
    }

    @Test
    fun theDetailsEditTheProjectItsTagsDeleteItAndDisplayItIn3d() {
        open("Living room" to listOf(101L), "Bedroom" to listOf(201L))
        // Living room's id, used to read back what the details screen stores.
        val id = DataLayer.projectStorage().userProjects().first { it.name() == "Living room" }.id()!!
        rows()[1].performClick()
        idle()
        // The details screen sits in the list screen's own container, in its child fragments.
        val details = screen.childFragmentManager.findFragmentById(R.id.fragment_project_container) as ProjectDetailsFragment
        fun detailsView(id: Int): View = details.requireView().requireViewById(id)
        val inputs = detailsView(R.id.fragment_project_details_input_container) as ViewGroup
        // Three inputs: the name, the customer and a third field this test leaves untouched.
        assertEquals(3, inputs.childCount)
        val nameInput = (inputs.getChildAt(0) as TextInputLayout).editText!!
        assertEquals("Living room", nameInput.text.toString())
        // No save button is pressed: storage already holds the new name and the customer tag once
        // the text changes.
        nameInput.setText("Lounge")
        (inputs.getChildAt(1) as TextInputLayout).editText!!.setText("Mr Smith")
        assertEquals("Lounge", DataLayer.projectStorage().projectById(id)!!.name())
        assertEquals(listOf("Mr Smith"), DataLayer.projectStorage().projectById(id)!!.tagsOfCategory(LocalTag.ProjectTagCategory.CUSTOMER_NAME).map { it.name })

        // tags: the newest first, after the add row; the suggestions leave out the project's own
        val tags = detailsView(R.id.fragment_project_details_tags_container) as ViewGroup
        // Child 0 is the add row, so the tags start at index 1.
        fun tagNames() = (1 until tags.childCount).map { tags.getChildAt(it).requireViewById<TextView>(R.id.item_tag_name).text.toString() }
        assertEquals(listOf("tag-Living room"), tagNames())
        val keyword = (tags.getChildAt(0).requireViewById<ViewGroup>(R.id.item_tag_add_input_container).getChildAt(0) as TextInputLayout).editText as AutoCompleteTextView
        // The suggestions offer other projects' tags only, leaving out tag-Living room.
        assertEquals(listOf("tag-Bedroom"), (0 until keyword.adapter.count).map { keyword.adapter.getItem(it) })
        keyword.setText("sofa")
        // The new tag goes to the top, above the existing one.
        tags.getChildAt(0).requireViewById<View>(R.id.item_tag_add).performClick()
        idle()
        assertEquals(listOf("sofa", "tag-Living room"), tagNames())
        // Child 2, right after sofa, is tag-Living room.
        tags.getChildAt(2).requireViewById<View>(R.id.item_tag_delete).performClick()
        assertEquals(listOf("sofa"), tagNames())
        assertEquals(listOf("sofa"), DataLayer.projectStorage().projectById(id)!!.tagsOfCategory(LocalTag.ProjectTagCategory.CUSTOM).map { it.name })

        // display in 3D: the saved project goes to the configurator
        (detailsView(R.id.fragment_project_details_buttons_container) as ViewGroup).getChildAt(1).performClick()
        (ConfiguratorNavigation.request as ConfiguratorNavigation.Request.FurnitureProject).let {
            // The configurator is asked for the saved project by id, with no single piece of
            // furniture chosen.
            assertEquals(id, it.projectId)
            assertEquals(null, it.furnitureId)
        }
        // delete: the project leaves the list, which shows again
        (detailsView(R.id.fragment_project_details_buttons_container) as ViewGroup).getChildAt(0).performClick()
        // Deleting from the details returns to the list.
        idle()
        assertEquals("Projects", activity.title.toString())
        assertEquals(listOf("Bedroom"), names())
        // The project is archived, not removed, as with the bottom bar's delete.
        assertFalse(DataLayer.projectStorage().projectById(id)!!.isSavedForUser)
    }
}
