/*
 * Builds configurations of the sample catalogue's furniture by loading them as the app does and
 * placing shades and accessories on zones and assembly locations by hand. The tests then check
 * what the recap views make of these configurations: the furniture line, merged part lines,
 * section headers, item order, the top banner's mode and choosers, and the configurable targets.
 * Each place extension wraps the part in a PartInstance with a location and a compatibility and
 * puts it in the configuration's shades or accessories. The ModelConfiguration switches are
 * global, so tests that set them rely on resetSwitches to turn them off afterwards.
 */
package com.talrerel.quadenix.core.model.objects.runtime.views

import android.os.Looper
import com.google.common.base.Optional
import com.talrerel.quadenix.android.activities.splashscreen.SplashScreenActivity.SplashscreenDownloadMode
import com.talrerel.quadenix.android.interfaces.controllers.catalog.CatalogControllerParametric.ParametricData
import com.talrerel.quadenix.core.controller.utils.FurnitureNavigator
import com.talrerel.quadenix.core.controller.utils.SubscriptionHelper
import com.talrerel.quadenix.core.model.configuration.ModelConfiguration
import com.talrerel.quadenix.core.model.enums.furniture.ParametricType
import com.talrerel.quadenix.core.model.enums.furniture.ShadeConfig
import com.talrerel.quadenix.core.model.interfaces.Modifiable.ModifiableType
import com.talrerel.quadenix.core.model.interfaces.parts.PartInstance
import com.talrerel.quadenix.core.model.objects.runtime.Configuration
import com.talrerel.quadenix.core.model.objects.runtime.ParametricInformation
import com.talrerel.quadenix.core.model.objects.runtime.Project
import com.talrerel.quadenix.core.model.objects.runtime.views.configuration.ConfigurationViewAccessoryChooser
import com.talrerel.quadenix.core.model.objects.runtime.views.configuration.ConfigurationViewAccessoryHeader
import com.talrerel.quadenix.core.model.objects.runtime.views.configuration.ConfigurationViewCategoryChooser
import com.talrerel.quadenix.core.model.objects.runtime.views.configuration.ConfigurationViewFurniture
import com.talrerel.quadenix.core.model.objects.runtime.views.configuration.ConfigurationViewPart
import com.talrerel.quadenix.core.model.objects.runtime.views.configuration.ConfigurationViewProductChooser
import com.talrerel.quadenix.core.model.objects.runtime.views.configuration.ConfigurationViewShadeHeader
import com.talrerel.quadenix.core.model.objects.runtime.views.configuration.generic.ConfigurationViewItem.Usage
import com.talrerel.quadenix.core.model.objects.runtime.views.configuration.generic.ConfigurationViewType.*
import com.talrerel.quadenix.core.model.objects.runtime.views.configuration.generic.TopBannerMode
import com.talrerel.quadenix.core.model.objects.runtime.views.configuration.targets.ConfigurableTarget
import com.talrerel.quadenix.core.model.objects.runtime.views.project.ProjectRecapView
import com.talrerel.quadenix.core.model.objects.server.Accessory
import com.talrerel.quadenix.core.model.objects.server.AssemblyLocation
import com.talrerel.quadenix.core.model.objects.server.AssemblyTags
import com.talrerel.quadenix.core.model.objects.server.Document
import com.talrerel.quadenix.core.model.objects.server.Furniture
import com.talrerel.quadenix.core.model.objects.server.FurnitureDetails
import com.talrerel.quadenix.core.model.objects.server.Photo
import com.talrerel.quadenix.core.model.objects.server.Shade
import com.talrerel.quadenix.core.model.objects.server.ShadeCategory
import com.talrerel.quadenix.core.model.objects.server.Zone
import io.reactivex.functions.Consumer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import testsupport.AppTest
import testsupport.Catalogue
import java.math.BigDecimal

/**
 * The recap line items and configurable targets of sample furniture (101 Oslo sofa, 103 Bergen armchair), with
 * shades and accessories placed as the configurator places them.
 */
class RecapViewsTest : AppTest() {

    /**
     * Linen and velvet share the Fabrics parent. The banner tests pass both child categories to
     * the category chooser.
     */
    private val fabrics = ShadeCategory(1, "Fabrics", null, null)
    private val linenCategory = ShadeCategory(2, "Linen", null, fabrics)
    private val velvetCategory = ShadeCategory(3, "Velvet", null, fabrics)

    // Zones of the sofa's dressing, surfaces in m²
    private val seat = Zone(1, true, false, "Seat", photo("seat.jpg"), false, 1, listOf(11), BigDecimal("1.2"))
    private val back = Zone(2, true, false, "Back", null, false, 2, listOf(12), BigDecimal("1.2"))
    private val arms = Zone(3, true, false, "Arms", null, false, 3, listOf(13), BigDecimal("0.6"))

    /**
     * Document id 0 with a path; the target photo assertions read the path back.
     */
    private fun photo(name: String) = Photo(Document(0, "/documents/$name"), emptyList())

    /** Blue velvet, sold by units of 0.5 m². */
    private fun velvet() = Shade(3, "VEL-01", "Blue velvet", null, "Velvet", BigDecimal("36"), BigDecimal("0.5"), photo("velvet.jpg"), 1, listOf(velvetCategory), BigDecimal("0.5"))

    /**
     * The price is a parameter so that a free shade can be written as 0.00, which the zero-price
     * test needs.
     */
    private fun linen(price: String = "24") = Shade(1, "LIN-01", "Sand linen", "Washable at 30 °C", "Linen", BigDecimal(price), null, null, 2, listOf(linenCategory), null)

    /**
     * Every accessory costs 29.90, which is the accessories header total when only one cushion is
     * placed.
     */
    private fun accessory(id: Long, name: String, position: Long, modular: Boolean = false) =
        Accessory(id, "ACC-$id", name, null, null, BigDecimal("29.9"), BigDecimal("0.2"), null, position, "decor", null, modular)

    /**
     * By default a location is overridable and not auto-applied; the targets test changes both
     * settings.
     */
    private fun location(id: Long, name: String, internalId: String, position: Int, autoApply: Boolean = false, overridable: Boolean = true) =
        AssemblyLocation(id, overridable, false, name, null, autoApply, position, internalId, AssemblyTags(setOf("side")))

    @Before
    fun loadTheCatalogue() {
        Catalogue.start(SplashscreenDownloadMode.REQUIRED)
    }

    /**
     * Turns off the global switches that the banner and modular tests turn on, so later tests see
     * them off.
     */
    @After
    fun resetSwitches() {
        ModelConfiguration.enableConfiguratorBannerRecap = false
        ModelConfiguration.sortRecapAccessoriesLeftToRight = false
    }

    /** The configuration of the furniture, as the app loads it. */
    private fun configuration(furnitureId: Long, parametric: ParametricInformation? = null): Configuration {
        // Loads through the same FurnitureNavigator path the app uses, then waits for the success
        // consumer. The main looper is idled repeatedly with short sleeps between idles until the
        // result arrives. If ten seconds pass first, check() fails with the furniture id.
        var loaded: Configuration? = null
        FurnitureNavigator.loadFurniture(furnitureId, Optional.fromNullable(parametric), SubscriptionHelper(), Consumer { loaded = it }, Consumer { throw it })
        val deadline = System.currentTimeMillis() + 10_000
        while (loaded == null) {
            check(System.currentTimeMillis() < deadline) { "Furniture $furnitureId not loaded" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        return loaded
    }

    /** A sofa of the sample catalogue built of accessories (assembly 7), with no collection. */
    private fun assembledSofa(modular: Boolean): Configuration {
        // Only the loaded sofa's catalog is reused. The furniture is rebuilt with assembly 7 and
        // the given modular flag, and 7 matches the compatibility that place(accessory) gives each
        // accessory.
        val sofa = configuration(101).furniture()
        val details = FurnitureDetails(
            catalog = sofa.catalog(), price = BigDecimal("1299"), assemblyId = 7, isModular = modular, shortDescription = "A deep sofa with solid oak legs."
        )
        val furniture = Furniture(101, "SOF-101", "Oslo sofa", "Oslo", null, ShadeConfig.NO_CONFIG, 1, true, emptyList(), details)
        return Configuration(furniture, sofa.catalog(), false, true, true)
    }

    /**
     * Puts a shade on a zone at level 0 under the given parent, which is the furniture itself by
     * default or an accessory instance. Its target is built from the zone's material ids and its
     * compatibility from the zone id. Both the placement and the put into shades() are needed for
     * the recap to list the part.
     */
    private fun Configuration.place(shade: Shade, zone: Zone, parentId: Long = Configuration.FURNITURE_INSTANCE_ID) = shade.also {
        val location = PartInstance.PartLocation(0, parentId, PartInstance.PartTarget.from(zone.materialIds()))
        it.place(this, PartInstance.from(Optional.absent(), location, PartInstance.PartCompatibility(1, zone.id())), zone)
        shades().put(it)
    }

    private fun Configuration.place(accessory: Accessory, at: AssemblyLocation, instanceId: Long, parentId: Long = Configuration.FURNITURE_INSTANCE_ID) = accessory.also {
        // The level is one deeper than the parent's, so a module on another module sits deeper
        // again. The !! fails if the parent instance id is not in the configuration, so parents
        // must be placed first.
        val level = modifiableForInstanceId(parentId, false)!!.level() + 1
        val location = PartInstance.PartLocation(level, parentId, PartInstance.PartTarget.fromAsList(at.internalId(), Optional.absent()))
        // The explicit instance id is what later placements pass as parentId, both for modules and
        // for shades placed on the accessory.
        it.place(this, PartInstance.from(Optional.of(instanceId), location, PartInstance.PartCompatibility(7, at.id())), at)
        accessories().put(it)
    }

    /** The sofa with blue velvet on seat and back, sand linen on the arms and a cushion. */
    private fun livingRoomSofa() = configuration(101).apply {
        place(velvet(), seat)
        place(velvet(), back)
        place(linen(), arms)
        place(accessory(31, "Cushion", 1), location(21, "Centre", "centre", 0), 100)
    }

    /**
     * Gives the classic recap of the configuration in a fresh project; the tests filter its items
     * by view class or type.
     */
    private fun recap(configuration: Configuration) = ProjectRecapView.classicUsage(configuration, Project()).items

    @Test
    fun furnitureLineGivesNameWithVariantReferencePricesDimensionsAndVariants() {
        val parametric = ParametricData().apply {
            set(ParametricData.BigDecimals.WIDTH, BigDecimal("2100"))
            set(ParametricData.BigDecimals.HEIGHT, BigDecimal("850.5"))
            set(ParametricData.Integers.ITEM_COUNT, 3)
        }
        // Width 2100, height 850.5 and 3 items, given as OPTIMUM_CLASSIC parametric information,
        // feed the dimensions and the door count that the description prints.
        val sofa = ConfigurationViewFurniture(TopBannerMode.NO_BANNER, configuration(101, ParametricInformation(ParametricType.OPTIMUM_CLASSIC, parametric)))

        assertEquals("Oslo sofa", sofa.name())
        val variants = sofa.availableVariants()
        // The first element of the pair is the current variant and the second the available list.
        // Selecting the second variant adds its name in brackets to the furniture name.
        assertEquals(listOf("2 seats", "3 seats"), variants.second.map { it.name() })
        assertEquals("2 seats", variants.first!!.name())
        sofa.selectVariant(variants.second[1])
        assertEquals("Oslo sofa (3 seats)", sofa.name())
        assertTrue(sofa.hasVariants())

        assertEquals("<b>Reference:</b> SOF-101<br/>", sofa.reference(Usage.HTML))
        assertEquals("Reference: SOF-101\n", sofa.reference(Usage.MAIL))
        assertEquals("1,299.00 EUR", sofa.price())
        assertTrue(sofa.hasConfigurationPrice())
        assertEquals("1,299.00 EUR", sofa.configurationPrice(Usage.RECAP))
        assertEquals("Price with accessories: 1,299.00 EUR 12.50 EUR\n", sofa.configurationPrice(Usage.MAIL))
        // width and height in mm, no depth chosen, then the door count
        val dimensions = sofa.description(Usage.MAIL)
        assertTrue(dimensions.startsWith("Dimensions: "))
        // Only the mm figures are extracted, so this check holds whatever labels surround them,
        // and no depth figure appears.
        assertEquals(listOf("2100mm", "850.5mm"), Regex("[0-9.]+mm").findAll(dimensions).map { it.value }.toList())
        assertTrue(dimensions.endsWith("\n3"))
        // the plain mail's bullets take a space, the door count a separator
        assertEquals("Dimensions: • width2100mm, • height850.5mm, doors\n3", dimensions)
        // The loaded sofa gives no short description, while the assembled one, built with a short
        // description, gives it followed by an HTML break.
        assertEquals("", sofa.shortDescription(Usage.MAIL))
        assertEquals("A deep sofa with solid oak legs.<br/>",
            ConfigurationViewFurniture(TopBannerMode.NO_BANNER, assembledSofa(false)).shortDescription(Usage.HTML))
    }

    @Test
    fun furnitureWithoutPriceOrWithAZeroPriceWrittenWithDecimalsHasNoConfigurationPrice() {
        val armchair = ConfigurationViewFurniture(TopBannerMode.NO_BANNER, configuration(103))
        // The armchair has no price, so price() is null and the MAIL configuration price is empty.
        assertFalse(armchair.hasConfigurationPrice())
        assertNull(armchair.price())
        assertEquals("", armchair.configurationPrice(Usage.MAIL))

        // a free shade makes the parts' prices shown; their total 0.00 is no price
        val withFreeShade = configuration(103).apply { place(linen("0.00"), seat) }
        // displayPrice(true) holds once a part is placed, yet the configuration price is still
        // absent.
        assertTrue(withFreeShade.displayPrice(true))
        assertFalse(ConfigurationViewFurniture(TopBannerMode.NO_BANNER, withFreeShade).hasConfigurationPrice())
    }

    @Test
    fun partLinesMergeIdenticalPartsAndGiveNamePriceWithEcotaxQuantityReferenceUnitDetailsAndDescription() {
        // The velvet on two zones merges into one line, so there are three parts in this order.
        // The destructuring takes the first two.
        val parts = recap(livingRoomSofa()).filterIsInstance<ConfigurationViewPart>()
        assertEquals(listOf("Blue velvet", "Sand linen", "Cushion"), parts.map { it.name(Usage.RECAP) })
        val (velvet, linen) = parts

        // Velvet sits on two zones, hence x2; linen sits on one zone and has no quantity.
        assertEquals("x2", velvet.quantity(Usage.MAIL))
        assertFalse(linen.hasQuantity())
        assertEquals("36.00 EUR", velvet.price(Usage.RECAP))
        assertEquals("36.00 EUR 0.50 EUR", velvet.price(Usage.MAIL))
        assertEquals("\n Reference: VEL-01", velvet.reference(Usage.MAIL))
        assertEquals("<br/> <b>Reference:</b> VEL-01", velvet.reference(Usage.HTML))
        assertTrue(velvet.hasUnitDetails())
        // Three units of 12.00 make up the 36.00 line price.
        assertEquals("3 x 12.00 EUR", velvet.unitDetails(Usage.RECAP))
        assertEquals("\n 3 x 12.00 EUR", velvet.unitDetails(Usage.MAIL))
        // The test accepts either order of the two zones.
        assertTrue(velvet.description(Usage.RECAP) in setOf("On: Seat, Back", "On: Back, Seat"))

        // without unit details nothing is written after the line break
        assertFalse(linen.hasUnitDetails())
        assertEquals("\n", linen.unitDetails(Usage.MAIL))
        assertEquals("<br/>", linen.unitDetails(Usage.HTML))
        // MAIL and HTML share one layout, with a line break or <br/> between the zone list and the
        // shade's own description.
        assertEquals("\n On: \n  - Arms\nWashable at 30 °C", linen.description(Usage.MAIL))
        assertEquals("<br/> On: <br/>  - Arms<br/>Washable at 30 °C", linen.description(Usage.HTML))
    }

    @Test
    fun aShadeOnTwoAccessoriesIsOneLineListingBothAccessories() {
        val sofa = assembledSofa(modular = false)
        // Cover is a zone of the accessories, not of the sofa. Each accessory gets it as shade
        // target 5 before linen is placed on it under that accessory's instance.
        val cover = Zone(5, true, false, "Cover", null, true, 1, listOf(15), BigDecimal("0.2"))
        // Each accessory goes to its own location, 22 or 23, at position 1 or 2, under instance
        // 101 or 102.
        listOf(accessory(31, "Cushion", 1) to 101L, accessory(32, "Bolster", 2) to 102L).forEachIndexed { i, (accessory, instance) ->
            sofa.place(accessory, location(22L + i, "Side $i", "side_$i", i + 1), instance).targets<Zone>(ModifiableType.SHADES)[5] = cover
            sofa.place(linen(), cover, instance)
        }
        // The same linen on both covers merges into a single SHADE line.
        val linen = recap(sofa).filterIsInstance<ConfigurationViewPart>().single { it.type == SHADE }
        assertEquals("x2", linen.quantity(Usage.MAIL))
        // Each target is written as the accessory name followed by the zone in brackets. The two
        // targets are compared as a set, since their order is not asserted.
        assertEquals(setOf("Cushion (Cover)", "Bolster (Cover)"), linen.description(Usage.RECAP).lines().first().removePrefix("On: ").split(", ").toSet())
    }

    @Test
    fun aShadeCategoryChooserComparesEqualToItself() {
        ModelConfiguration.enableConfiguratorBannerRecap = true
        val sofa = configuration(101).apply { place(velvet(), seat) }
        // The linen and velvet categories produce the single category chooser, and the callback is
        // ignored here.
        val chooser = ProjectRecapView.forBannerRecap(sofa, Project(), null, listOf(linenCategory, velvetCategory), null) { _, _ -> }.items
            .filterIsInstance<ConfigurationViewCategoryChooser>().single()
        assertEquals(0, chooser.compareTo(chooser))
    }

    @Test
    fun headersGiveTheirTitleAndTheTotalOfTheirParts() {
        val items = recap(livingRoomSofa())
        val shades = items.filterIsInstance<ConfigurationViewShadeHeader>().single()
        val accessories = items.filterIsInstance<ConfigurationViewAccessoryHeader>().single()

        assertEquals("Finishes", shades.title(Usage.RECAP))
        assertEquals("<h2>Finishes</h2>", shades.title(Usage.HTML))
        // 2 x 36 + 24
        assertEquals("96.00 EUR", shades.totalPrice(Usage.RECAP))
        // The MAIL form labels the total as a base price and ends with a blank line.
        assertEquals("Base price: 96.00 EUR\n\n", shades.totalPrice(Usage.MAIL))
        assertEquals("Accessories", accessories.title(Usage.RECAP))
        assertEquals("Accessories\n", accessories.title(Usage.MAIL))
        // The total is one cushion at 29.90.
        assertEquals("29.90 EUR", accessories.totalPrice())
    }

    @Test
    fun recapListsTheFurnitureThenShadesThenAccessoriesAndTheBannerSortsItsChoosersFirstAndPartsByTheirTarget() {
        // Velvet and linen each give a SHADE line after the shade header, and the single cushion
        // follows its own header.
        assertEquals(listOf(FURNITURE, SHADE_HEADER, SHADE, SHADE, ACCESSORY_HEADER, ACCESSORY), recap(livingRoomSofa()).map { it.type })

        // Blue velvet sorts before sand linen, but the banner sorts by zone: seat, then back
        ModelConfiguration.enableConfiguratorBannerRecap = true
        val sofa = configuration(101).apply {
            place(velvet(), back)
            place(linen(), seat)
        }
        val banner = ProjectRecapView.forBannerRecap(sofa, Project(), null, listOf(linenCategory, velvetCategory), null) { _, _ -> }.items
        // The banner starts with the product chooser, then gives each shade category chooser
        // followed by its shade.
        assertEquals(listOf(PRODUCT_CHOOSER, SHADE_CATEGORY_CHOOSER, SHADE, SHADE_CATEGORY_CHOOSER, SHADE), banner.map { it.type })
        assertEquals(listOf("Sand linen", "Blue velvet"), banner.filterIsInstance<ConfigurationViewPart>().map { it.name(Usage.RECAP) })
        assertEquals(listOf("Blue velvet", "Sand linen"), recap(sofa).filterIsInstance<ConfigurationViewPart>().map { it.name(Usage.RECAP) })
    }

    @Test
    fun modularAccessoriesAreListedFromLeftToRight() {
        ModelConfiguration.sortRecapAccessoriesLeftToRight = true
        val sofa = assembledSofa(modular = true)
        val left = location(22, "Left", "left_1", 1)
        val right = location(23, "Right", "right_1", 2)
        val core = sofa.place(accessory(41, "Corner module", 1, modular = true), location(21, "Centre", "centre", 0), 100)
        // The left and right locations are added to the corner module's own accessory targets, so
        // modules can be placed on it with parentId 100.
        core.targets<AssemblyLocation>(ModifiableType.ACCESSORIES).apply { put(22, left); put(23, right) }
        // The modules are placed right before left. The expected order therefore follows neither
        // the placement order nor the accessories' positions 1 to 3.
        sofa.place(accessory(43, "Armless module", 2, modular = true), right, 102, parentId = 100)
        sofa.place(accessory(42, "Arm module", 3, modular = true), left, 101, parentId = 100)

        val names = recap(sofa).filterIsInstance<ConfigurationViewPart>().map { it.name(Usage.RECAP) }
        assertEquals(listOf("Arm module", "Corner module", "Armless module"), names)
    }

    @Test
    fun bannerModeFollowsTheFurnitureAndTopBannerRecapGivesItsChoosers() {
        val empty = configuration(101)
        ModelConfiguration.enableConfiguratorBannerRecap = true
        // With the switch on, a furniture with no placed part gives no banner, and so does a null
        // configuration.
        assertEquals(TopBannerMode.NO_BANNER, TopBannerRecap.bannerMode(empty))
        assertEquals(TopBannerMode.NO_BANNER, TopBannerRecap.bannerMode(null))
        val sofa = configuration(101).apply { place(velvet(), seat) }
        assertEquals(TopBannerMode.BANNER_PRODUCT_CHOOSER, TopBannerRecap.bannerMode(sofa))
        // A shade on the loaded sofa gives the product chooser mode, and a shade on the assembled
        // non-modular sofa gives the plain banner. A modular accessory below gives the modular
        // mode.
        assertEquals(TopBannerMode.BANNER, TopBannerRecap.bannerMode(assembledSofa(false).apply { place(velvet(), seat) }))
        val modular = assembledSofa(true)
        val cushion = modular.place(accessory(31, "Cushion", 1, modular = true), location(21, "Centre", "centre", 0), 100)
        assertEquals(TopBannerMode.BANNER_MODULAR, TopBannerRecap.bannerMode(modular))
        // With the switch off, the same sofa gives no banner. The switch is turned back on for the
        // chooser checks below.
        ModelConfiguration.enableConfiguratorBannerRecap = false
        assertEquals(TopBannerMode.NO_BANNER, TopBannerRecap.bannerMode(sofa))
        ModelConfiguration.enableConfiguratorBannerRecap = true

        val filled = ArrayList<String>()
        // The last argument is the selected category, velvet. The callback records each category
        // and shade it is handed, here blue velvet for both categories.
        val items = TopBannerRecap(sofa, Project(), null, listOf(linenCategory, velvetCategory), velvetCategory) { category, shade -> filled.add("${category.name()}: ${shade.name()}") }.items
        val product = items[0] as ConfigurationViewProductChooser
        assertEquals("Oslo sofa", product.name(Usage.RECAP))
        assertEquals("Products", product.title())
        val chooser = items[1] as ConfigurationViewCategoryChooser
        assertEquals("Velvet", chooser.name())
        assertEquals(listOf(linenCategory, velvetCategory), listOf(chooser.firstCategory(), chooser.secondCategory()))
        assertEquals(listOf("Linen: Blue velvet", "Velvet: Blue velvet"), filled)

        // When an accessory is passed instead of categories, the first item is an accessory
        // chooser named after the accessory and titled by its location.
        val accessoryChooser = TopBannerRecap(modular, Project(), cushion, emptyList(), null) { _, _ -> }.items[0] as ConfigurationViewAccessoryChooser
        assertEquals("Cushion", accessoryChooser.name(Usage.RECAP))
        assertEquals("Centre", accessoryChooser.title())
    }

    @Test
    fun configurableTargetsAreSortedWithAutoApplyTargetsGroupedAndGiveNamePhotoAndPrice() {
        val sofa = assembledSofa(modular = false)
        val left = location(22, "Side", "left_1", 1, autoApply = true)
        val right = location(23, "Right side", "right_1", 2, autoApply = true)
        val centre = location(21, "Centre", "centre", 0, overridable = false)
        val cover = Zone(5, true, false, "Cover", null, true, 1, listOf(15), BigDecimal("0.2"))
        // Seat and back become shade targets of the furniture, while centre, left and right become
        // its accessory targets.
        sofa.furniture().targets<Zone>(ModifiableType.SHADES).apply { put(1, seat); put(2, back) }
        sofa.furniture().targets<AssemblyLocation>(ModifiableType.ACCESSORIES).apply { put(21, centre); put(22, left); put(23, right) }
        // Cushions go on both auto-apply sides, each carrying the cover zone, so both the sides
        // and the cover count two instances.
        listOf(left to 101L, right to 102L).forEach { (at, instance) ->
            sofa.place(accessory(31, "Cushion", 1), at, instance).targets<Zone>(ModifiableType.SHADES)[5] = cover
        }
        sofa.place(linen(), seat)
        sofa.place(velvet(), back)

        val targets = ConfigurableTarget.extractConfigurableTargets(sofa, false)
        // Right side does not appear because the two auto-apply locations are grouped under the
        // first one, Side, which holds both instances.
        assertEquals(listOf("Seat", "Back", "Centre", "Side", "Cover"), targets.map { it.name() })
        assertEquals(listOf(1, 1, 1, 2, 2), targets.map { it.allInstances.size })
        assertEquals(listOf(true, true, false, false, true), targets.map { it.isForShades })
        assertEquals(listOf(true, true, false, true, false), targets.map { it.hasPrice() })
        // the target's photo, else its part's
        assertEquals(listOf("/documents/seat.jpg", "/documents/velvet.jpg", null, null, null), targets.map { it.photo() })
        // With true, Centre is left out; it is the location with no accessory placed and the only
        // one that is not overridable.
        assertEquals(listOf("Seat", "Back", "Side", "Cover"), ConfigurableTarget.extractConfigurableTargets(sofa, true).map { it.name() })
    }
}
