/*
 * Checks the furniture queries of DataLayer against the minimal sample catalogue, which
 * loadTheCatalogue starts before each test. The queries cover the displayable and rooms rules,
 * door-count filtering, the order of several categories, field search, captures by category and
 * the door-count arithmetic of a parametric configuration. Each query returns a Flowable, which
 * ids() blocks on and turns into a list of furniture ids so that order can be compared. The search
 * test sorts that list because it only checks which furniture match.
 */
package com.talrerel.quadenix.core.datalayer.cached

import app.wrap.AppContext
import com.google.common.base.Optional
import com.talrerel.quadenix.android.activities.splashscreen.SplashScreenActivity.SplashscreenDownloadMode
import com.talrerel.quadenix.android.interfaces.controllers.catalog.CatalogControllerParametric.ParametricData
import com.talrerel.quadenix.core.datalayer.DataLayer
import com.talrerel.quadenix.core.datalayer.cached.FurnitureData.DisplayableRule.ALL
import com.talrerel.quadenix.core.datalayer.cached.FurnitureData.DisplayableRule.ONLY_DISPLAYABLE
import com.talrerel.quadenix.core.datalayer.cached.FurnitureData.RoomsMode.EXCLUDE_ROOMS
import com.talrerel.quadenix.core.datalayer.cached.FurnitureData.RoomsMode.INCLUDE_ROOMS
import com.talrerel.quadenix.core.model.enums.furniture.SearchField
import com.talrerel.quadenix.core.model.objects.runtime.search.generic.furnitures.FurnitureSearch
import com.talrerel.quadenix.core.model.objects.server.Furniture
import com.talrerel.quadenix.core.model.objects.server.ParametricConfiguration
import io.reactivex.Flowable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import testsupport.AppTest
import testsupport.Catalogue
import java.math.BigDecimal

class FurnitureFiltersTest : AppTest() {
    /**
     * Obtained when the test instance is built, before loadTheCatalogue runs; the tests only query
     * it afterwards.
     */
    private val furnitures = DataLayer.furnitures()

    @Before
    fun loadTheCatalogue() {
        Catalogue.start(SplashscreenDownloadMode.REQUIRED_WITH_MINIMAL_DATA)
    }

    /**
     * The non-null assertion makes a missing category id throw NullPointerException at once
     * instead of reaching a query.
     */
    private fun category(id: Long) = AppContext.categories().find(id)!!

    /**
     * Blocks until the Flowable completes, so the ids keep the order in which the query emitted
     * them.
     */
    private fun ids(found: Flowable<Furniture>) = found.map { it.id() }.toList().blockingGet()

    @Test
    fun theDisplayableRoomAndDoorCountRulesDropTheirFurniture() {
        val armchairs = category(3)
        // The three rules narrow the list step by step. All three armchairs come first, then 105
        // is dropped as not displayable, then 104 is dropped when rooms are excluded.
        assertEquals(listOf(103L, 104L, 105L), ids(furnitures.getChildrenOfCategory(armchairs, Optional.absent(), ALL, INCLUDE_ROOMS)))
        assertEquals(listOf(103L, 104L), ids(furnitures.getChildrenOfCategory(armchairs, Optional.absent(), ONLY_DISPLAYABLE, INCLUDE_ROOMS)))
        assertEquals(listOf(103L), ids(furnitures.getChildrenOfCategory(armchairs, Optional.absent(), ONLY_DISPLAYABLE, EXCLUDE_ROOMS)))

        // a door count keeps the niche furniture with that count, and the furniture that has none
        val threeDoors = Optional.of(ParametricData().apply { set(ParametricData.Integers.ITEM_COUNT, 3) })
        // Category 5 lists 202, 203 and 204 unfiltered, but with three doors only 203 remains. The
        // armchairs below are unaffected by the same filter.
        assertEquals(listOf(203L), ids(furnitures.byCategory(category(5), threeDoors, ALL, INCLUDE_ROOMS)))
        assertEquals(listOf(202L, 203L, 204L), ids(furnitures.byCategory(category(5), Optional.absent(), ALL, INCLUDE_ROOMS)))
        assertEquals(listOf(103L, 104L, 105L), ids(furnitures.getChildrenOfCategory(armchairs, threeDoors, ALL, INCLUDE_ROOMS)))

        // several categories: in the list's order, then by position
        assertEquals(listOf(103L, 104L, 101L), ids(furnitures.getChildrenOfCategories(listOf(armchairs, category(1)), Optional.absent(), Optional.absent(), ONLY_DISPLAYABLE, INCLUDE_ROOMS)))
    }

    @Test
    fun theSearchKeepsTheFurnitureWhoseFieldsMatch() {
        val catalog = AppContext.catalogs().byId(1)!!
        val fields = AppContext.instance.wrapped().fields(catalog)
        // Looks a field up by its predefined type among both the simple and the advanced fields;
        // single() throws if no field or several fields match.
        fun field(predefined: SearchField) = (fields.simpleFields() + fields.advancedFields()).single { it.predefined.orNull() == predefined }
        val categories = DataLayer.categories().allSubcategories(Optional.absent(), catalog).toList().blockingGet()
        val search = FurnitureSearch()
        // Searches every subcategory of catalog 1 with the current search. The result is sorted
        // because only the set of matches is checked.
        fun found() = ids(furnitures.getChildrenOfCategories(categories, Optional.of(search), Optional.absent(), ALL, INCLUDE_ROOMS)).sorted()

        search.setValue(field(SearchField.PROVIDER), "ATELIER")
        assertEquals(listOf(103L, 104L), found())
        search.setValue(field(SearchField.DIMENSION_X), "750")
        // Setting the same field again with true narrows the provider's two matches down to 103.
        search.setValue(field(SearchField.DIMENSION_X), "900", true)
        assertEquals(listOf(103L), found())

        // reset() clears the earlier values, as the wider result below shows.
        search.reset()
        search.setValue(field(SearchField.DIMENSION_Z), "1700", true)
        assertEquals(listOf(101L, 102L, 103L, 105L), found())
        search.setValue(field(SearchField.COLLECTION), "scandi")
        assertEquals(listOf(101L, 102L), found())

        // the simple search looks in the names, references and search texts; wildcards are plain characters
        search.reset()
        search.setValue(field(SearchField.SIMPLE_SEARCH), "arm-10")
        assertEquals(listOf(103L, 105L), found())
        search.setValue(field(SearchField.SIMPLE_SEARCH), "%")
        assertEquals(emptyList<Long>(), found())
        search.reset()
        search.setValue(field(SearchField.NAME), "rocking")
        assertEquals(listOf(105L), found())

        // in a collection, without its rooms
        search.reset()
        search.setValue(field(SearchField.DIMENSION_Z), "880")
        // In collection 2, 105 alone matches without rooms, and 104 joins it when rooms are
        // included.
        assertEquals(listOf(105L), ids(furnitures.getChildrenOfCollection(catalog, 2, Optional.absent(), Optional.of(search), ALL, EXCLUDE_ROOMS)))
        assertEquals(listOf(104L, 105L), ids(furnitures.getChildrenOfCollection(catalog, 2, Optional.absent(), Optional.of(search), ALL, INCLUDE_ROOMS)))
    }

    @Test
    fun capturesAreListedByCategoryAndDoorCountsFollowTheWidth() {
        assertEquals(listOf("Oslo living room"), DataLayer.captures().capturesOfCategory(category(1)).map { it.name() }.toList().blockingGet())
        // Captures of several categories come in the list's order, so the armchairs' capture 2
        // comes before capture 1 of category 1.
        assertEquals(listOf(2L, 1L), DataLayer.captures().capturesOfCategories(listOf(category(3), category(1))).map { it.id() }.toList().blockingGet())
        assertEquals(emptyList<Long>(), DataLayer.captures().capturesOfCategory(category(5)).map { it.id() }.toList().blockingGet())

        // doors 450 to 1000 mm wide
        val configuration = DataLayer.categories().parametricConfiguration(category(5))!!
        // With doors 450 to 1000 mm wide, 2000 mm needs at least 2000 / 1000 = 2 doors and 2001 mm
        // needs 3. At most, 2000 mm holds 4 doors, since 2000 / 450 = 4.4 rounded down, and 1000
        // mm holds 2.
        assertEquals(2, configuration.minimumDoorCountFor(BigDecimal(2000)))
        assertEquals(3, configuration.minimumDoorCountFor(BigDecimal(2001)))
        assertEquals(4, configuration.maximumDoorCountFor(BigDecimal(2000)))
        assertEquals(2, configuration.maximumDoorCountFor(BigDecimal(1000)))
        // The expected values fit the second argument divided by the first, rounded to the nearest
        // whole number and at least 1. 2100 / 600 = 3.5 gives 4, 2000 / 600 = 3.33 gives 3, and
        // 500 / 1200 = 0.42 still gives 1.
        assertEquals(4, ParametricConfiguration.optissimeNumberOfDoorsFor(BigDecimal(600), BigDecimal(2100)))
        assertEquals(3, ParametricConfiguration.optissimeNumberOfDoorsFor(BigDecimal(600), BigDecimal(2000)))
        assertEquals(1, ParametricConfiguration.optissimeNumberOfDoorsFor(BigDecimal(1200), BigDecimal(500)))
        // Category 4 has no parametric configuration, so the call gives null rather than an
        // exception.
        assertNull(DataLayer.categories().parametricConfiguration(category(4)))
    }
}
