/*
 * Stand-in for the configurator SDK's activity (the SDK, a 3D engine and its host, can't be had).
 * It has the app's configurator controller load the request that opened it, and shows, in place
 * of the 3D view, the configurations with their parts as text; above them the top banner; below,
 * the toolbox: the configurable targets of the configuration shown, and the app's part chooser of
 * the target or the themes tapped; the menu of the app's tools (recap, sending, album) and a frame
 * where they show, which back closes. A furniture tapped in the scene shows its details in the
 * recap listing the selection. Behind the text, the 3D scene's stand-in holds the furniture's 3D
 * objects and highlights the selection, or the zones of the target opened; nothing is drawn in 3D.
 * A white page shows the app's camera preview above the scene, and a button that has the app take
 * the photo. With internal screenshots on, the menu opens the app's debug panel of scenarios.
 * The menu's catalogue and replacement (of the selected configuration) open the app's multi-catalogue; a furniture
 * chosen there comes back as a new request, which the running configurator loads into its project.
 */
package com.vendor.suite.android.activities

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import app.analytics.AppHolder
import app.controller.configurator.AppComponent
import app.controller.configurator.ConfiguratorControllerImpl
import app.controller.configurator.ConfiguratorHelper
import app.controller.configurator.ConfiguratorHelperPreload
import app.sdk.request.operation.RequestOperation
import app.settings.AppSettings.Flag
import app.wrap.AppContext
import cart.toolbox.callbacks.ConfigurationToolboxTarget
import cart.toolbox.callbacks.SilentErrorLogger
import cart.toolbox.callbacks.ToolboxErrorLogger
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.backends.headless.mock.graphics.MockGraphics
import com.badlogic.gdx.math.Rectangle
import com.google.common.base.Optional
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.talrerel.quadenix.android.activities.BaseActivity
import com.talrerel.quadenix.android.activities.controllers.ChooserControllerImpl
import com.talrerel.quadenix.android.activities.controllers.RecapControllerImpl
import com.talrerel.quadenix.android.activities.fragments.BaseFragment
import com.talrerel.quadenix.android.activities.fragments.ScreenshotatorFragment
import com.talrerel.quadenix.android.activities.fragments.camera.CameraFragment
import com.talrerel.quadenix.android.activities.fragments.catalog.MultiCatalogFragment
import com.talrerel.quadenix.android.activities.fragments.visualization.ToolAlbum
import com.talrerel.quadenix.android.activities.fragments.visualization.ToolRecap
import com.talrerel.quadenix.android.activities.fragments.visualization.choosers.navigation.ChooserNavigationShades
import com.talrerel.quadenix.android.activities.fragments.visualization.choosers.navigation.ChooserNavigationThemes
import com.talrerel.quadenix.android.activities.fragments.visualization.choosers.navigation.content.leaf.ChooserItemsShades
import com.talrerel.quadenix.android.activities.fragments.visualization.choosers.navigation.content.leaf.ChooserItemsThemes
import com.talrerel.quadenix.android.interfaces.controllers.ControllerBase
import com.talrerel.quadenix.android.interfaces.controllers.ControllerBase.CatalogVisualization
import com.talrerel.quadenix.android.navigation.chooser.item.NavigationItem
import com.talrerel.quadenix.android.optimumambiance.R
import com.talrerel.quadenix.android.runtimeObjects.navigation.catalog.CatalogItem
import com.talrerel.quadenix.android.runtimeObjects.navigation.choosers.ChooserNavigationItem
import com.talrerel.quadenix.core.controller.listeners.ConfiguratorInputsListener
import com.talrerel.quadenix.core.controller.utils.ConfiguratorNavigation
import com.talrerel.quadenix.core.model.configuration.ModelConfiguration
import com.talrerel.quadenix.core.model.enums.enums_3d.Mode3d
import com.talrerel.quadenix.core.model.objects.runtime.Configuration
import com.talrerel.quadenix.core.model.objects.runtime.views.TopBannerRecap
import com.talrerel.quadenix.core.model.objects.runtime.views.configuration.ConfigurationViewPart
import com.talrerel.quadenix.core.model.objects.runtime.views.configuration.ConfigurationViewFurniture
import com.talrerel.quadenix.core.model.objects.runtime.views.configuration.generic.ConfigurationViewItem
import com.talrerel.quadenix.core.model.objects.runtime.views.configuration.generic.TopBannerMode
import com.talrerel.quadenix.core.model.objects.runtime.views.configuration.targets.ConfigurableTarget
import com.talrerel.quadenix.core.model.objects.server.ShadeCategory
import com.talrerel.quadenix.core.model.objects.server.Zone
import com.talrerel.quadenix.visualization.gdxengine.manager.selection.POISelector
import com.talrerel.quadenix.visualization.gdxengine.scene.parts.loading.PartKind
import com.vendor.android.sdk.core.SdkControllerImpl
import com.vendor.suite.android.activities.controllers.AppConfiguratorControllerImpl
import com.vendor.suite.core.controller.controllers.configurator.managers.Dialogs
import com.vendor.suite.core.tools.interfaces.Action0
import com.vendor.suite.visualization.gdxengine.Scene3D
import io.reactivex.disposables.CompositeDisposable
import java.math.BigDecimal

class ConfiguratorActivity : BaseActivity() {
    lateinit var configurator: AppConfiguratorControllerImpl
        private set

    /** The app's controller of this configurator. */
    lateinit var controller: ConfiguratorControllerImpl
        private set

    private val app: AppComponent = AppHolder.appComponent
    private val subscriptions = CompositeDisposable()
    private val dialogs = HashMap<Dialogs.DialogType, AlertDialog>()
    private lateinit var scene: SceneView

    /** The 3D objects of the configurations shown. */
    lateinit var scene3D: Scene3D
        private set
    private lateinit var banner: BannerView
    private lateinit var toolbox: ToolboxView
    private val whitePage by lazy { WhitePageView() }
    private val screens by lazy { FrameLayout(this).apply { id = R.id.configurator_screens } }

    /** The shown configurations' selection, as the scene last showed it. */
    var sceneSelection: List<Long> = emptyList()
        private set

    /** A request's selection goes to the scene. */
    private val toScene = RequestOperation.Destination { selection, _ ->
        sceneSelection = selection.instanceIds
        scene.refresh()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // the app's controller runs before super.onCreate restores the part chooser, which listens to it
        controller = ConfiguratorControllerImpl(app)
        super.onCreate(savedInstanceState)
        title = "3D"
        configurator = AppConfiguratorControllerImpl(this)
        scene3D = Scene3D(this)
        scene = SceneView()
        banner = BannerView()
        toolbox = ToolboxView()
        val content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(banner.view)
            addView(scene.view, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
            addView(configurator.arLoading.views.container)
            // the menu row scrolls sideways where its buttons pass the screen's width
            addView(HorizontalScrollView(this@ConfiguratorActivity).apply { addView(menu()) })
            addView(toolbox.view)
            addView(screens)
        }
        // the side layout: the panels below the 3D view stand in a column beside it
        if (SdkControllerImpl.current?.getBooleanPreference(Flag.ENABLE_CONFIGURATOR_BOTTOM_UI) == false) {
            val panels = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
            while (content.childCount > 2) content.getChildAt(2).also(content::removeView).let(panels::addView)
            content.removeView(scene.view)
            content.addView(LinearLayout(this).apply {
                addView(scene.view, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f))
                addView(panels, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT))
            }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        }
        supportFragmentManager.registerFragmentLifecycleCallbacks(FramesLayout(), false)
        if (ConfiguratorNavigation.request is ConfiguratorNavigation.Request.WhitePage) {
            content.addView(whitePage.view, 1, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
            app.viewHolder.views.add(whitePage)
            supportFragmentManager.beginTransaction().replace(whitePage.camera.id, CameraFragment.newInstance()).commit()
        }
        onBackPressedDispatcher.addCallback(this, ScreensBack())
        requireViewById<ViewGroup>(R.id.content_frame).addView(content)
        Gdx.graphics = SurfaceGraphics(requireViewById(R.id.content_frame))
        applySettings()
        app.viewHolder.views.addAll(listOf(scene, banner, toolbox))
        app.errorDisplay = ConfiguratorHelperPreload.ErrorDisplay { showError(it) }
        app.components.partsManager.listener = { _, _ -> scene.refresh() }
        subscriptions.add(configurator.dialogRequests.subscribe { it.run(this) })
        val request = ConfiguratorNavigation.request.takeIf { savedInstanceState == null }
        controller.load(request, toScene) {
            SdkControllerImpl.current?.hideDialog(Dialogs.DialogType.LOADING)
            configurator.setReady()
            if (app.configuratorState.mode3d == Mode3d.AR) configurator.arLoading.views.container?.visibility = View.VISIBLE
            app.view.refresh()
        }
    }

    /** A request made in the configurator (a furniture chosen in the app's catalogue) loads into its project. */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        controller.load(ConfiguratorNavigation.request, toScene) { app.view.refresh() }
    }

    override fun onResume() {
        super.onResume()
        if (!configurator.isReady()) SdkControllerImpl.current?.displayDialog(Dialogs.DialogType.LOADING, Optional.absent(), true)
        app.configuratorState.setPaused(false)
        controller.refresh()
        // the app's screens, which wait while the configurator is paused (a chooser restored on a turn), refresh
        refresh()
    }

    override fun onPause() {
        app.configuratorState.setPaused(true)
        super.onPause()
    }

    override fun onDestroy() {
        subscriptions.clear()
        dialogs.values.forEach(AlertDialog::dismiss)
        app.viewHolder.views.removeAll(listOf(scene, banner, toolbox, whitePage))
        app.components.partsManager.listener = null
        scene3D.dispose()
        if ((Gdx.graphics as? SurfaceGraphics)?.surface === findViewById<View>(R.id.content_frame)) Gdx.graphics = null
        super.onDestroy()
        controller.close()
    }

    fun showDialog(type: Dialogs.DialogType, information: Optional<Action0>) {
        hideDialog(type)
        dialogs[type] = AlertDialog.Builder(this).apply {
            if (type == Dialogs.DialogType.LOADING) setView(ProgressBar(this@ConfiguratorActivity)).setCancelable(false)
            else setMessage("Information").setPositiveButton("OK") { _, _ -> information.orNull()?.call() }
        }.show()
    }

    fun hideDialog(type: Dialogs.DialogType) {
        dialogs.remove(type)?.dismiss()
    }

    /** The SDK reads the app's settings it models when it starts. */
    private fun applySettings() {
        val settings = SdkControllerImpl.current ?: return
        ModelConfiguration.enableDebugDownload = settings.getBooleanPreference(Flag.ENABLE_DEBUG_DOWNLOAD)
        ModelConfiguration.enableMultiSelection = settings.getBooleanPreference(Flag.ENABLE_MULTI_SELECTION)
        ModelConfiguration.enableConfiguratorNavigation = settings.getBooleanPreference(Flag.ENABLE_CONFIGURATOR_NAVIGATION)
        ModelConfiguration.enableThemeButton = settings.getBooleanPreference(Flag.ENABLE_THEME_BUTTON)
        ModelConfiguration.displayAccessoriesBeforeShadesInRecap = settings.getBooleanPreference(Flag.DISPLAY_ACCESSORIES_BEFORE_SHADES_IN_RECAP)
        ModelConfiguration.sortRecapAccessoriesLeftToRight = settings.getBooleanPreference(Flag.SORT_RECAP_ACCESSORIES_LEFT_TO_RIGHT)
        ModelConfiguration.hidePriceDetails = settings.getBooleanPreference(Flag.HIDE_PRICE_DETAILS)
        ModelConfiguration.hidePartTargets = settings.getBooleanPreference(Flag.HIDE_PARTS_TARGETS)
        ModelConfiguration.enableConfiguratorBannerRecap = settings.getBooleanPreference(Flag.ENABLE_CONFIGURATOR_BANNER_RECAP)
        ModelConfiguration.isScreenshotGeneratorTransparent = settings.getBooleanPreference(Flag.SCREENSHOT_GENERATOR_TRANSPARENT_SCREENSHOTS)
    }

    /** The app's tools: the recap of the selection, to the cart unless it is disabled; sending it; the album; the catalogue; the scenarios. */
    private fun menu() = LinearLayout(this).apply {
        val settings = SdkControllerImpl.current
        fun tool(label: String, open: () -> Fragment) = addView(Button(context).apply {
            text = label
            setOnClickListener { supportFragmentManager.beginTransaction().replace(screens.id, open()).commit() }
        })
        tool("Selection") { ToolRecap.newInstance(if (settings?.getBooleanPreference(Flag.DISABLE_CART) == true) CatalogVisualization.RECAP_ONLY else CatalogVisualization.RECAP_CART) }
        if (settings?.getBooleanPreference(Flag.ENABLE_DIRECT_SEND) == true) tool("Send") { ToolRecap.newInstance(CatalogVisualization.RECAP_SEND) }
        if (settings?.getBooleanPreference(Flag.ENABLE_CONFIGURATOR_ALBUM) == true) tool("Album") { ToolAlbum.newInstance() }
        tool("Catalogue") { catalogue(CatalogVisualization.MULTI_CATALOG_IN_VISUALIZATION, controller.bannerConfiguration()) }
        // the SDK's replacement of the selected configuration by another furniture of its collection
        if (settings?.getBooleanPreference(Flag.ENABLE_CONFIGURATOR_FURNITURE_REPLACE) == true) addView(Button(context).apply {
            text = "Replace"
            setOnClickListener {
                val selected = controller.bannerConfiguration()?.takeIf { it.hasCollection() } ?: return@setOnClickListener
                supportFragmentManager.beginTransaction().replace(screens.id, catalogue(CatalogVisualization.MULTI_CATALOG_REPLACEMENT_IN_VISUALIZATION, selected)).commit()
            }
        })
        // the debug panel of the internal screenshots, which its close button takes off the back stack
        if (settings?.getBooleanPreference(Flag.ENABLE_INTERNAL_SCREENSHOTS) == true) addView(Button(context).apply {
            text = "Screenshots"
            setOnClickListener { supportFragmentManager.beginTransaction().replace(screens.id, ScreenshotatorFragment.create()).addToBackStack(null).commit() }
        })
    }

    /**
     * The app's catalogue: the collection of the configuration shown, the catalogue's products and
     * the favourites; to replace the configuration, its collection alone, with its furniture selected.
     */
    private fun catalogue(key: CatalogVisualization, configuration: Configuration?): Fragment {
        val replacement = key == CatalogVisualization.MULTI_CATALOG_REPLACEMENT_IN_VISUALIZATION
        val collection = configuration?.collection()?.orNull()?.let {
            CatalogItem(
                if (replacement) CatalogItem.Type.COLLECTION_FOR_REPLACEMENT else CatalogItem.Type.COLLECTION, null, configuration.catalog(),
                collection = it, configuration = configuration.takeIf { replacement }
            )
        }
        if (replacement) return MultiCatalogFragment.newInstance(key, collectionItem = collection)
        val catalog = AppContext.catalogs().defaultCatalog(false)
        return MultiCatalogFragment.newInstance(
            key, CatalogItem(CatalogItem.Type.ALL_CHILDREN, null, catalog, CatalogItem.Kind.CATALOGS), collection, CatalogItem(CatalogItem.Type.BOOKMARKS, null, catalog)
        )
    }

    /** Back goes to the tool shown, then closes it. */
    private inner class ScreensBack : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            val screen = supportFragmentManager.findFragmentById(screens.id) as? BaseFragment<*>
            if (screen != null) {
                if (screen.onBackPressed()) return
                if (supportFragmentManager.backStackEntryCount > 0) supportFragmentManager.popBackStack()
                else supportFragmentManager.beginTransaction().remove(screen).commit()
                return
            }
            if (configurator.isReady() && SdkControllerImpl.current?.canLeaveConfigurator() == false) return
            isEnabled = false
            onBackPressedDispatcher.onBackPressed()
            isEnabled = true
        }
    }

    /**
     * A tool's or part chooser's frame takes the room the app's free 3D viewport leaves while one is
     * open: the band below the 3D view, or in the side layout the band beside it.
     */
    private inner class FramesLayout : FragmentManager.FragmentLifecycleCallbacks() {
        override fun onFragmentViewCreated(fm: FragmentManager, f: Fragment, v: View, savedInstanceState: Bundle?) {
            val frame = listOf(screens, toolbox.items).firstOrNull { it.id == f.id } ?: return
            val opened = Rectangle()
            SdkControllerImpl.current?.fillAvailableViewPort(Rectangle(), opened, Rectangle())
            if (opened.y > 0) frame.layoutParams.height = opened.y.toInt()
            else if (opened.width > 0) frame.layoutParams.width = (Gdx.graphics.width - opened.x - opened.width).toInt()
            frame.requestLayout()
        }
    }

    /** The recap shown, when it lists the configurations. */
    private fun listingRecap(): RecapControllerImpl? = (supportFragmentManager.findFragmentById(screens.id) as? ToolRecap)
        ?.let { controllers.get(it.targetController()!!) as RecapControllerImpl }?.takeIf { it.displayMode.displayList() }

    private fun lines(parent: LinearLayout, texts: List<String>) {
        parent.removeAllViews()
        texts.forEach { parent.addView(TextView(this).apply { text = it }) }
    }

    /** In place of the 3D view: each configuration with its parts, the selected ones marked. */
    private inner class SceneView : AppComponent.ConfiguratorView {
        val view = LinearLayout(this@ConfiguratorActivity).apply { orientation = LinearLayout.VERTICAL }

        override fun updateTopBanner(mode: TopBannerMode, hidden: Boolean, recap: TopBannerRecap) {}

        override fun show() {}

        override fun hide() {}

        override fun refresh() {
            val displayed = app.components.configurationGateway.displayed
            scene3D.refresh(displayed, sceneSelection)
            lines(view, displayed.flatMap { configuration ->
                val mark = if (configuration.instanceId() in sceneSelection) "* " else ""
                listOf(mark + configuration.name()) + configuration.shades().values().map { shade ->
                    val holder = shade.relationship().location()
                    "  ${shade.parentTarget().orNull() ?: ""}: ${shade.name()} (${app.components.partsManager.rotation(configuration, holder.parentId, holder.targetsFor3D.firstOrNull())}°)"
                } + configuration.accessories().values().map { "  + ${it.name()}" }
            })
            var line = 0
            displayed.forEach { configuration ->
                view.getChildAt(line).setOnClickListener {
                    controller.select(listOf(configuration.instanceId()))
                    listingRecap()?.showDetails(configuration.instanceId())
                }
                line += 1 + configuration.shades().values().size + configuration.accessories().values().size
            }
        }
    }

    /** The white page: the camera's preview, and the photo button, off while a photo is being saved. */
    private inner class WhitePageView : AppComponent.ConfiguratorView {
        val camera = FrameLayout(this@ConfiguratorActivity).apply { id = R.id.configurator_camera }
        val photo = Button(this@ConfiguratorActivity).apply {
            text = "Photo"
            setOnClickListener { app.onInput(ConfiguratorInputsListener.Inputs.WHITEPAGE_TAKE_PHOTO) }
        }
        val view = LinearLayout(this@ConfiguratorActivity).apply {
            orientation = LinearLayout.VERTICAL
            addView(camera, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
            addView(photo)
        }

        override fun updateTopBanner(mode: TopBannerMode, hidden: Boolean, recap: TopBannerRecap) {}

        override fun show() {}

        override fun hide() {}

        override fun refresh() {
            photo.isEnabled = !app.cameraComponent.cameraController.isSavingPicture
        }
    }

    /** The top banner: the recap of the configuration shown. */
    private inner class BannerView : AppComponent.ConfiguratorView {
        val view = LinearLayout(this@ConfiguratorActivity).apply {
            orientation = LinearLayout.VERTICAL
            visibility = View.GONE
        }

        override fun updateTopBanner(mode: TopBannerMode, hidden: Boolean, recap: TopBannerRecap) {
            view.visibility = if (hidden || mode == TopBannerMode.NO_BANNER) View.GONE else View.VISIBLE
            lines(view, recap.items.mapNotNull(::textOf))
        }

        private fun textOf(item: ConfigurationViewItem): String? = when (item) {
            is ConfigurationViewFurniture -> item.name()
            is ConfigurationViewPart -> "${item.title()}: ${item.name(ConfigurationViewItem.Usage.RECAP)}"
            else -> null
        }

        override fun show() {}

        override fun hide() {}

        override fun refresh() {}
    }

    /**
     * The toolbox: the configurable targets of the configuration shown, and the themes; a target
     * tapped opens the app's chooser of its shades, the themes that of the themes.
     */
    private inner class ToolboxView : AppComponent.ConfiguratorView, ConfiguratorHelperPreload.Owner {
        val targets = LinearLayout(this@ConfiguratorActivity).apply { orientation = LinearLayout.VERTICAL }
        val items = FrameLayout(this@ConfiguratorActivity).apply { id = R.id.configurator_chooser }
        val progress = ProgressBar(this@ConfiguratorActivity).apply { visibility = View.GONE }
        val view = ScrollView(this@ConfiguratorActivity).apply {
            addView(LinearLayout(this@ConfiguratorActivity).apply {
                orientation = LinearLayout.VERTICAL
                addView(targets)
                addView(progress)
                addView(items)
            })
        }
        override val loadingIndicator = ConfiguratorHelperPreload.LoadingIndicator { shown, _ ->
            progress.visibility = if (shown) View.VISIBLE else View.GONE
        }
        private val holder = ConfiguratorHelperPreload.Holder(this) { showError(it) }

        override fun updateTopBanner(mode: TopBannerMode, hidden: Boolean, recap: TopBannerRecap) {}

        override fun show() {
            items.visibility = View.VISIBLE
        }

        override fun hide() {
            items.visibility = View.GONE
        }

        override fun refresh() {
            val configuration = controller.bannerConfiguration() ?: return targets.removeAllViews()
            subscriptions.add(controller.helper.preloadTargets(ConfiguratorHelperPreload.Loader { showError(it) }, configuration)
                .subscribe({ showTargets(configuration, it) }, { ToolboxErrorLogger.onError(it as? Exception ?: Exception(it)) }))
        }

        private fun showTargets(configuration: Configuration, found: List<ConfigurableTarget<*>>) {
            targets.removeAllViews()
            found.forEach { target ->
                targets.addView(Button(this@ConfiguratorActivity).apply {
                    text = target.name()
                    setOnClickListener { open(configuration, target) }
                })
            }
            if (configuration.furniture()?.displayThemes == true) targets.addView(Button(this@ConfiguratorActivity).apply {
                text = "Themes"
                setOnClickListener { openThemes(configuration) }
            })
        }

        private fun open(configuration: Configuration, target: ConfigurableTarget<*>) {
            if (target.baseTarget !is Zone) return
            scene3D.highlight(configuration.instanceId(), target.baseTarget.materialIds().map(Long::toString))
            controller.openToolbox(ConfigurationToolboxTarget.forConfigPoint(POISelector.ConfigPointData(configuration.instanceId(), target.baseTarget.id()), false))
            val info = ConfiguratorHelper.PartLoadingInfo(
                PartKind.SHADE, ConfiguratorHelper.PartLoadingInfo.TargetType.STRUCTURE, configuration.furniture(),
                listOf(configuration.instanceId()), listOf(target.name())
            )
            subscriptions.add(controller.helper.configurationForShades(info, configuration).subscribe { chooser ->
                showItems(ChooserNavigationShades.navigationType(), ChooserItemsShades::newInstance, configuration,
                    controller.helper.itemsAsShades(chooser, configuration, Optional.absent<BigDecimal>(), true))
            })
        }

        private fun openThemes(configuration: Configuration) {
            controller.openToolbox(ConfigurationToolboxTarget.forThemes(configuration.instanceId()))
            scene3D.highlight(configuration.instanceId(), emptyList())
            val info = ConfiguratorHelper.PartLoadingInfo(
                PartKind.THEME, ConfiguratorHelper.PartLoadingInfo.TargetType.STRUCTURE, configuration.furniture(), listOf(configuration.instanceId())
            )
            subscriptions.add(controller.helper.configurationForThemes(info).subscribe { chooser ->
                showItems(ChooserNavigationThemes.navigationType(), ChooserItemsThemes::newInstance, configuration, controller.helper.itemsAsTheme(chooser))
            })
        }

        /** The chooser's controller loads the configuration's sections; the chooser then opens on them, animated. */
        private fun showItems(
            key: ControllerBase.ControllerInstanceKey, chooser: (NavigationItem) -> Fragment, configuration: Configuration,
            results: io.reactivex.Single<ConfiguratorHelper.ChooserResults>
        ) {
            val loader = controllers.get(key) as ChooserControllerImpl
            subscriptions.add(loader.load(configuration.instanceId(), controller.helper.preloadItems(holder, results)).subscribe({ found ->
                controller.chooserCategories = found.sectionsData.firstOrNull()?.categories?.flatMap(::leaves).orEmpty()
                app.configuratorState.setAnimating(true)
                val navigationItem = NavigationItem(ChooserNavigationItem.ContentType.SECTIONS, null, null, configuration.instanceId())
                supportFragmentManager.beginTransaction().replace(items.id, chooser(navigationItem)).commit()
            }, { SilentErrorLogger.onError(it as? Exception ?: Exception(it)) }))
        }

        private fun leaves(data: ConfiguratorHelper.ChooserCategoryData): List<ShadeCategory> =
            if (data.hasChildren()) data.children.flatMap(::leaves) else listOfNotNull(data.category)
    }

    /** The graphics the SDK's viewport is computed on: the size of the 3D view, which its panels cover. */
    private class SurfaceGraphics(val surface: View) : MockGraphics() {
        override fun getWidth() = surface.width

        override fun getHeight() = surface.height

        override fun getBackBufferWidth() = surface.width

        override fun getBackBufferHeight() = surface.height
    }

    companion object {
        fun newIntent(activity: Activity) = Intent(activity, ConfiguratorActivity::class.java)
    }
}
