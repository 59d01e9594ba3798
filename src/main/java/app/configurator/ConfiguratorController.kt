/*
 * Supplies the vendor SDK with this app's settings and platform services, as one shared instance
 * that outlives individual screens. Activities register and unregister through the companion,
 * which keeps three references: the current activity, the BaseActivity that receives refresh and
 * error callbacks, and the configurator controller taken from a ConfiguratorActivity. Most other
 * methods read these references and either do nothing or throw when they are null. Settings come
 * from Android resources, where id-typed values are matched against known ids to pick enum modes,
 * and from SdkSettings keys. The class also computes viewport rectangles, saves pixmaps, throttles
 * toasts and forwards dialog requests to the configurator's dialogRequests stream.
 */
package app.configurator

import android.app.Activity
import android.content.Context
import android.content.res.Resources
import android.graphics.Point
import android.media.MediaScannerConnection
import android.util.TypedValue
import android.widget.Toast
import androidx.annotation.BoolRes
import androidx.annotation.IdRes
import androidx.annotation.IntegerRes
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.Pixmap
import com.badlogic.gdx.math.Rectangle
import com.crashlytics.android.Crashlytics
import com.google.android.gms.internal.measurement.AppHelpers
import com.google.common.base.Optional
import com.talrerel.quadenix.android.TalrerelApplication
import com.talrerel.quadenix.android.activities.BaseActivity
import com.talrerel.quadenix.android.activities.LinkActivity
import com.talrerel.quadenix.android.optimumambiance.R
import com.talrerel.quadenix.core.model.configuration.ModelConfiguration
import com.talrerel.quadenix.core.model.enums.api.ApiMode
import com.talrerel.quadenix.core.model.enums.enums_3d.Mode3d
import com.vendor.android.sdk.core.SdkControllerImpl
import com.vendor.android.sdk.core.SdkStorage
import com.vendor.android.sdk.launch.checks.LaunchChecker
import com.vendor.android.sdk.settings.SdkSettings
import com.vendor.suite.android.activities.ConfiguratorActivity
import com.vendor.suite.android.activities.ar.loading.ArLoadingCompletionTask
import com.vendor.suite.android.activities.controllers.AppConfiguratorControllerImpl
import com.vendor.suite.android.activities.controllers.HideDialogAction
import com.vendor.suite.android.activities.controllers.ShowDialogAction
import com.vendor.suite.android.rendering.Mode3dSettings
import com.vendor.suite.android.utils.ColorTools
import com.vendor.suite.android.utils.DebugSettings
import com.vendor.suite.android.utils.DirectSendSettings
import com.vendor.suite.android.utils.PixmapFiles
import com.vendor.suite.android.utils.TutorialSettings
import com.vendor.suite.android.utils.UrlOpener
import com.vendor.suite.ar.sensor.DeviceSensors
import com.vendor.suite.ar.sensor.SensorInterface
import com.vendor.suite.ar.sensor.SensorListener
import app.settings.AppSettings.Appearance as ColorPreferences
import app.settings.AppSettings.Value as NumberPreferences
import app.settings.AppSettings.Flag as Preferences
import com.talrerel.quadenix.core.controller.application.ControllerApp.Refreshable
import com.vendor.suite.core.controller.controllers.configurator.managers.Dialogs
import com.vendor.suite.core.controller.controllers.quote.QuoteController.QuoteStyle
import app.controller.error.AppError
import app.datalayer.utils.LoadLevel as DownloadMode
import app.tools.SingletonHolderWithInit as SingletonHolder
import com.talrerel.quadenix.core.tools.ObjectHelper
import com.vendor.suite.core.tools.interfaces.Action0
import com.vendor.suite.visualization.gdxengine.manager.configuration.ConfigurationMode
import java.io.File
import java.lang.ref.WeakReference
import java.math.BigDecimal
import kotlin.math.max
import kotlin.math.min

/**
 * The constructor is private, so the companion's SingletonHolder factory, given a Context, is the
 * only way an instance is created; that context backs every resource lookup below.
 */
class ConfiguratorController private constructor(private val context: Context) : SdkControllerImpl(context) {
    /**
     * Last activity passed to setCurrentActivity. Launching, sensor creation, URL opening and
     * toasts all depend on it and fail or do nothing while it is null.
     */
    private var currentActivity: Activity? = null
    /**
     * Set only when the registered activity is a BaseActivity. Registering a plain Activity
     * afterwards leaves it unchanged, so it can still point at an earlier screen until
     * clearActivity removes it.
     */
    private var callbackDelegate: BaseActivity? = null
    /**
     * Kept weakly so the singleton does not keep the toast, and the activity it was built from,
     * reachable. It is used only to cancel the previous toast before a new one is shown.
     */
    private var lastToast: WeakReference<Toast>? = null
    /**
     * Wall-clock millis of the last toast actually shown. It starts at 0, so the first message
     * always passes the 4 s gap check.
     */
    private var lastToastTimeStamp: Long = 0

    /**
     * Registration helpers that fetch the singleton through instance() on every access instead of
     * caching it.
     */
    companion object : SingletonHolder<ConfiguratorController, Context>({ ConfiguratorController(it) }) {
        // Order matters: the delegate and current activity are stored first, then the configurator
        // is replaced only for a ConfiguratorActivity, and the SDK is bound last. Registering any
        // other activity keeps the previous configurator.
        fun setCurrentActivity(currentActivity: Activity) {
            if (currentActivity is BaseActivity) {
                instance().callbackDelegate = currentActivity
            }
            instance().currentActivity = currentActivity
            if (currentActivity is ConfiguratorActivity) {
                instance().configurator = currentActivity.configurator
            }
            SdkControllerImpl.bindActivity(currentActivity)
        }

        // Each reference is cleared only if it still points to the given activity. Example: A
        // resumes, then B resumes, then A is destroyed; B stays registered, because none of the
        // three fields equals A any more.
        fun clearActivity(activityToClear: Activity) {
            if (ObjectHelper.equal(instance().callbackDelegate, activityToClear)) {
                instance().callbackDelegate = null
            }
            if (ObjectHelper.equal(instance().currentActivity, activityToClear)) {
                instance().currentActivity = null
                // Unbinding from the SDK happens only together with clearing currentActivity,
                // which mirrors the bind in setCurrentActivity.
                SdkControllerImpl.bindActivity(null)
            }
            // Identity comparison with the activity that owns the configurator. Destroying that
            // activity drops the configurator, and isConfiguratorReady then reports false.
            if (instance().configurator?.baseActivity() === activityToClear) {
                instance().configurator = null
            }
        }
    }

    /**
     * The running configurator activity's controller; a null configurator means not ready, as
     * isConfiguratorReady reports.
     */
    private var configurator: AppConfiguratorControllerImpl? = null

    /**
     * With no configurator, leaving is always allowed. With a configurator that is not ready, this
     * throws rather than answering. Otherwise leaving is refused only while the AR loading screen
     * shows an unchecked auto-close box.
     */
    override fun canLeaveConfigurator(): Boolean {
        configurator?.let { configurator ->
            if (!configurator.isReady()) {
                throw IllegalStateException("The controller is not ready")
            }
            val arLoading = configurator.arLoading
            val autoCloseCheckBox = arLoading.views.autoCloseCheckBox
            // An unchecked box defers the closing to the posted task
            if (autoCloseCheckBox != null && !autoCloseCheckBox.isChecked) {
                arLoading.views.container!!.post(ArLoadingCompletionTask(arLoading))
                return false
            }
        }
        return true
    }

    /**
     * Reads through the singleton's own context, not the current activity, so it works while no
     * activity is registered.
     */
    fun getBoolResource(@BoolRes id: Int) = context.resources.getBoolean(id)

    /**
     * The integer is widened to Long and wrapped with scale 0, e.g. 45 becomes the BigDecimal 45
     * with no fractional digits.
     */
    fun getNumberResource(@IntegerRes id: Int): BigDecimal =
        BigDecimal.valueOf(context.resources.getInteger(id).toLong())

    override fun isConfiguratorReady() = configurator != null

    /**
     * Throws when no activity is registered. The lambda reads currentActivity again when it runs,
     * so if it is run later it targets whatever activity is current at that moment, and does
     * nothing if there is none.
     */
    override fun launchConfigurator() {
        currentActivity?.let {
            val launchConfigurator: () -> Unit = {
                currentActivity?.let { activity ->
                    val configuratorIntent = ConfiguratorActivity.newIntent(activity)
                    // Called before startActivity, so anything forwardLink does to the intent is
                    // in place when the activity is started.
                    LinkActivity.forwardLink(activity, configuratorIntent)
                    activity.startActivity(configuratorIntent)
                }
            }
            // The same lambda is handed to LaunchChecker.canLaunch; only when that call returns
            // true is it run here immediately.
            if (LaunchChecker.canLaunch(it, launchConfigurator)) {
                launchConfigurator.invoke()
            }
        }
            ?: throw IllegalStateException("No activity currently running, cannot launch the configurator !")
    }

    override fun getApiMode(): ApiMode {
        val typedValue = TypedValue()
        // With resolveRefs set to true, typedValue.resourceId ends up holding the id that
        // api_mode_value refers to, and that id is what gets compared below.
        context.resources.getValue(
            com.talrerel.quadenix.android.optimumambiance.R.id.api_mode_value,
            typedValue,
            true
        )
        // Only the homebyme id is recognised; any other reference falls back to the parent's API
        // mode.
        return if (typedValue.resourceId == com.talrerel.quadenix.android.optimumambiance.R.id.api_mode_homebyme)
            ApiMode.HOME_BY_ME
        else
            super.getApiMode()
    }

    override fun getQuoteStyle(): QuoteStyle {
        val typedValue = TypedValue()
        context.resources.getValue(
            com.talrerel.quadenix.android.optimumambiance.R.id.quote_style_value,
            typedValue,
            true
        )
        // Three ids map to quote styles. Any other value throws IllegalArgumentException, so
        // quote_style_value must reference one of them.
        return when (typedValue.resourceId) {
            com.talrerel.quadenix.android.optimumambiance.R.id.quote_style_spi -> QuoteStyle.SPI_PROJECT
            com.talrerel.quadenix.android.optimumambiance.R.id.quote_style_ecolix_configuration_reference -> QuoteStyle.CONFIGURATION_REFERENCE
            com.talrerel.quadenix.android.optimumambiance.R.id.quote_style_ecolix_configuration_full -> QuoteStyle.CONFIGURATION_FULL
            else -> throw IllegalArgumentException("Unsuported quote style value")
        }
    }

    override fun getDownloadMode(): DownloadMode {
        val typedValue = TypedValue()
        context.resources.getValue(
            com.talrerel.quadenix.android.optimumambiance.R.id.download_mode,
            typedValue,
            true
        )

        // An unknown reference falls back to ALL rather than failing, unlike the quote style
        // lookup above.
        return (when (typedValue.resourceId) {
            com.talrerel.quadenix.android.optimumambiance.R.id.download_mode_required_only -> DownloadMode.REQUIRED
            com.talrerel.quadenix.android.optimumambiance.R.id.download_mode_required_with_photos -> DownloadMode.REQUIRED_WITH_PHOTOS
            com.talrerel.quadenix.android.optimumambiance.R.id.download_mode_required_with_minimal_data -> DownloadMode.REQUIRED_WITH_MINIMAL_DATA
            com.talrerel.quadenix.android.optimumambiance.R.id.download_mode_all -> DownloadMode.ALL
            else -> DownloadMode.ALL
        })
            .let {
                // In a public app, any mode other than ALL is forced to
                // REQUIRED_WITH_MINIMAL_DATA. Example: REQUIRED_WITH_PHOTOS becomes
                // REQUIRED_WITH_MINIMAL_DATA, while ALL stays ALL.
                if (getBoolResource(R.bool.is_public_app) && it != DownloadMode.ALL) DownloadMode.REQUIRED_WITH_MINIMAL_DATA
                else it
            }
    }

    override fun getMode3d(): Mode3d {
        // Viewer-only builds always get VIEWER, whatever the stored 3D settings say.
        if (TalrerelApplication.isViewerOnly(context))
            return Mode3d.VIEWER

        return Mode3dSettings.getDefaultMode3d(context)
    }

    /**
     * Standard and modular configurations share getConfigurationDisplay and differ only in the
     * pair of resource ids they pass.
     */
    override fun getConfigurationDisplayRes(): ConfigurationMode {
        return getConfigurationDisplay(
            com.talrerel.quadenix.android.optimumambiance.R.id.configuration_display_value,
            com.talrerel.quadenix.android.optimumambiance.R.id.configuration_toolbar_display_value
        )
    }

    override fun getModularConfigurationDisplayRes(): ConfigurationMode {
        return getConfigurationDisplay(
            com.talrerel.quadenix.android.optimumambiance.R.id.configuration_display_modular_value,
            com.talrerel.quadenix.android.optimumambiance.R.id.configuration_toolbar_display_modular_value
        )
    }

    /**
     * Sensors are bound to the current activity; without one, this throws IllegalStateException
     * instead of returning a sensor object.
     */
    override fun createSensors(
        refreshCallback: SensorListener,
        vararg sensorTypes: SensorListener.SensorType
    ): SensorInterface {
        return DeviceSensors(
            currentActivity ?: throw IllegalStateException("Could not create sensors : no activity found"),
            refreshCallback,
            *sensorTypes
        )
    }

    /**
     * An exhaustive when over every Flag value, so adding a flag requires a branch here. Most
     * flags map to a bool resource. A few are fixed constants, and some come from SdkSettings keys
     * or other settings helpers.
     */
    override fun getBooleanPreference(preference: Preferences): Boolean {
        return when (preference) {
            Preferences.NEEDS_VUFORIA_DATA -> false
            Preferences.HIDE_PRICES -> getBoolResource(R.bool.hide_prices)
            Preferences.HIDE_PRICE_DETAILS -> getBoolResource(R.bool.hide_price_details)
            Preferences.LINK_SHADE_PRICE_TO_FURNITURE_OPTION -> getBoolResource(R.bool.link_shade_price_to_furniture_option)
            Preferences.HIDE_EMPTY_CATEGORIES -> getBoolResource(R.bool.hide_empty_categories)
            Preferences.IGNORE_NON_OVERRIDABLE_ZONE_FOR_PRICE -> getBoolResource(R.bool.ignore_non_overridable_zone_for_price)
            Preferences.ENABLE_LAST_FURNITURE_DELETION -> getBoolResource(R.bool.enable_configurator_last_furniture_deletion)
            Preferences.ENABLE_CONFIGURATOR_BANNER_RECAP -> getBoolResource(R.bool.enable_configurator_top_recap_banner)
            Preferences.ENABLE_CONFIGURATOR_BOOKMARKS -> getBoolResource(R.bool.configurator_button_bookmarks)
            // Both conditions must hold: the resource flag is on, and the price-info sentence has
            // non-blank text to show.
            Preferences.ENABLE_CONFIGURATOR_PRICE_DETAILS_POPUP -> getBoolResource(R.bool.enable_configurator_sentence_price_info) &&
                    !AppHelpers.text(context, R.string.sentence_price_info).isBlank()
            Preferences.ENABLE_DIRECT_SEND -> DirectSendSettings.isEnabled(context)
            // Derived by inverting is_tablet; there is no separate smartphone resource.
            Preferences.IS_A_SMARTPHONE -> !getBoolResource(R.bool.is_tablet)
            Preferences.ENABLE_INTRODUCTIVE_VIDEO -> getBoolResource(R.bool.video_enabled)
            Preferences.ENABLE_CONFIGURATOR_DATASHEET -> getBoolResource(R.bool.configurator_button_datasheet)
            Preferences.ENABLE_THEME_BUTTON -> getBoolResource(R.bool.configurator_button_themes)
            Preferences.ENABLE_CONFIGURATOR_NAVIGATION -> getBoolResource(R.bool.configurator_menu_navigation)
            Preferences.ENABLE_CONFIGURATOR_BOTTOM_UI -> getBoolResource(R.bool.configurator_menu_bottom_ui)
            Preferences.ENABLE_APPLY_EVERYWHERE_SHADE_TOGGLE -> getBoolResource(R.bool.enable_apply_everywhere_shade_toggle)
            Preferences.ENABLE_CONFIGURATOR_ALBUM -> getBoolResource(R.bool.enable_configurator_album)
            Preferences.DISABLE_CART -> getBoolResource(R.bool.disable_cart)
            Preferences.DISABLE_I3DB_VERSION -> getBoolResource(R.bool.disable_i3db)
            Preferences.DISABLE_POI_MOBILITY -> getBoolResource(R.bool.disable_poi_mobility)
            Preferences.ENABLE_PROJECT_SAVING_AUTOMATIC -> getBoolResource(R.bool.enable_automatic_project_saving)
            Preferences.HIDE_PROJECTS -> getBoolResource(R.bool.hide_projects)
            Preferences.ENABLE_PROJECT_SAVING_PROMPT_SINGLE_PRODUCT -> getBoolResource(R.bool.enable_project_saving_prompt_single_product)
            Preferences.ENABLE_PROJECT_SIMPLIFIED_CREATION -> getBoolResource(R.bool.enable_project_simplified_creation)
            Preferences.ENABLE_SYSTEMATIC_UPDATE_SUGGESTION -> getBoolResource(R.bool.enable_systematic_update_suggestion)
            Preferences.HIDE_PARTS_TARGETS -> getBoolResource(R.bool.hide_parts_targets)
            Preferences.ENABLE_THEME_SEARCH -> getBoolResource(R.bool.enable_theme_chooser_search)
            Preferences.HIDE_ACCESSORY_SECTIONS -> getBoolResource(R.bool.hide_accessory_sections)
            Preferences.HIDE_THEME_WITHOUT_PRICE -> getBoolResource(R.bool.hide_themes_without_prices)
            Preferences.DISPLAY_SHADE_REF_IN_CHOOSERS -> getBoolResource(R.bool.display_shade_reference_in_choosers)
            Preferences.DISPLAY_SHADE_FAMILY_IN_CHOOSERS -> getBoolResource(R.bool.display_shade_family_in_choosers)
            Preferences.DISPLAY_SHADE_CATEGORIES_IN_CHOOSERS -> getBoolResource(R.bool.display_shade_categories_in_choosers)
            Preferences.DISPLAY_CONFIGURATOR_CATALOG_IN_FULLSCREEN -> getBoolResource(R.bool.enable_configurator_fullscreen_catalog)
            Preferences.DISPLAY_CONFIGURATOR_CHOOSERS_IN_FULLSCREEN -> getBoolResource(R.bool.enable_part_chooser_fullscreen)
            Preferences.ENABLE_FURNITURE_ADJUSTMENT -> getBoolResource(R.bool.enable_furniture_adjustment)
            Preferences.ENABLE_CAMERA_COLLISION -> getBoolResource(R.bool.enable_camera_collision)
            Preferences.HIDE_DATASHEET_WEB_LINKS -> getBoolResource(R.bool.hide_datasheet_web_links)
            Preferences.ENABLE_POIC_AT_STARTUP -> getBoolResource(R.bool.enable_poic_at_startup)
            Preferences.ENABLE_POIC_BUTTON -> getBoolResource(R.bool.configurator_button_poic)
            Preferences.ENTER_CONFIG_WITH_LONG_PRESS -> getBoolResource(R.bool.enter_config_with_long_press)
            Preferences.CLOSE_TOOLBOX_ON_CONFIGURATION_EVENT -> getBoolResource(R.bool.close_toolbox_on_configuration_event)
            Preferences.ENABLE_AUTO_HELP_IN_AR -> getBoolResource(R.bool.enable_configurator_auto_help_in_ar)
            Preferences.ENABLE_SELECTION_GRID -> getBoolResource(R.bool.enable_selection_grid)
            Preferences.DISPLAY_DIMENSIONS_IN_METERS -> getBoolResource(R.bool.inn_display_dimensions_in_meters)
            Preferences.ENABLE_SCENE_SCALE -> getBoolResource(R.bool.enable_scene_scale)
            // Operator precedence makes the || apply only to the else branch. When debug settings
            // exist, their useCachedJson alone decides. Otherwise the result is use_cached_json or
            // is_public_app, so public apps always use cached JSON.
            Preferences.ENABLE_CACHED_JSON -> if (TalrerelApplication.hasDebugSettings()) TalrerelApplication.debugSettings()!!.useCachedJson() else getBoolResource(
                R.bool.use_cached_json
            ) || getBoolResource(R.bool.is_public_app)
            Preferences.NEEDS_3D_TUTORIAL -> TutorialSettings.needs3dTutorial(context)
            Preferences.ENABLE_ANTIALIAS -> SdkSettings.getBooleanSetting(context, "ANTIALIAS_ACTIVATION")
            Preferences.ENABLE_MAGNETISM -> getBoolResource(R.bool.enable_magnetism)
            Preferences.ENABLE_INTERNAL_SCREENSHOTS -> true
            Preferences.DISPLAY_ACCESSORIES_BEFORE_SHADES_IN_RECAP -> getBoolResource(R.bool.display_accessories_before_shades_in_recap)
            Preferences.DISPLAY_NON_CONFIGURABLE_SHADES_IN_RECAP -> getBoolResource(R.bool.display_non_configurable_shades_in_recap)
            Preferences.DISPLAY_ACCESSORIES_IN_RECAP -> getBoolResource(R.bool.display_accessories_in_recap)
            Preferences.SCREENSHOT_GENERATOR_ENABLED -> getBoolResource(R.bool.use_screenshot_generation)
            // Transparency is reported only when screenshot generation itself is enabled, whatever
            // the SDK setting says.
            Preferences.SCREENSHOT_GENERATOR_TRANSPARENT_SCREENSHOTS -> getBoolResource(R.bool.use_screenshot_generation) &&
                SdkSettings.getBooleanSetting(context, "SCREENSHOTATOR_OUTPUT_TRANSPARENT")
            Preferences.SORT_RECAP_ACCESSORIES_LEFT_TO_RIGHT -> getBoolResource(R.bool.sort_recap_accessories_left_to_right)
            Preferences.ENABLE_CONFIGURATOR_DIMENSIONS_ORIENTATIONS -> getBoolResource(R.bool.enable_configurator_dimensions_orientation)
            Preferences.ENABLE_CONFIGURATOR_FURNITURE_REPLACE -> getBoolResource(R.bool.configurator_button_furniture_replace)
            Preferences.ENABLE_ALIGNMENT_FROM_BEHIND -> getBoolResource(R.bool.enable_alignment_from_behind)
            Preferences.ENABLE_CONFIGURATOR_IN_APP_CONFIG -> getBoolResource(R.bool.enable_configurator_in_app_configuration)
            Preferences.ENABLE_MULTI_SELECTION -> getBoolResource(R.bool.configurator_button_multiselection)
            Preferences.ENABLE_STORE_MODE -> SdkSettings.getBooleanSetting(context, "STORE_MODE")
            Preferences.ENABLE_ECOLIX_APIS -> getBoolResource(R.bool.enable_ecolix_apis)
            Preferences.ENABLE_CATALOG_OPENING_HINT -> getBoolResource(R.bool.enable_configurator_catalog_opening_hint)
            Preferences.ENABLE_ADVANCED_SELECTION_EFFECT -> getBoolResource(R.bool.enable_advanced_selection_effect)
            Preferences.ENABLE_SHADE_SPRINGBOARD -> getBoolResource(R.bool.enable_shade_chooser_springboard)
            Preferences.ENABLE_AUTOMATIC_TESTS -> getBoolResource(R.bool.has_automatic_tests)
            Preferences.ENABLE_FLOOR_LAYOUT_GENERATION -> getBoolResource(R.bool.enable_configurator_floor_layout_generation)
            Preferences.ENABLE_DEBUG_DOWNLOAD -> DebugSettings.debugDownloadEnabled
            Preferences.ENABLE_APPROXIMATIVE_ACCESSORY_MATCHING -> getBoolResource(R.bool.configurator_enable_approximative_accessory_matching)
        }
    }

    override fun getColorPreference(preference: ColorPreferences): Color {
        // Each Appearance value maps to one color resource, and ColorTools converts the resolved
        // Android color into a libGDX Color.
        val colorRes = when (preference) {
            ColorPreferences.POIC_CONFIG_BACK -> R.color.poic_config_back_color
            ColorPreferences.POIC_CONFIG_FRONT -> R.color.poic_config_front_color
            ColorPreferences.POIC_SHADE_BACK -> R.color.poic_shade_back_color
            ColorPreferences.POIC_SHADE_FRONT -> R.color.poic_shade_front_color
            ColorPreferences.POIC_SELECT_BACK -> R.color.poic_select_back_color
            ColorPreferences.POIC_SELECT_FRONT -> R.color.poic_select_front_color
            ColorPreferences.POIC_ADD_BACK -> R.color.poic_add_back_color
            ColorPreferences.POIC_ADD_FRONT -> R.color.poic_add_front_color
            ColorPreferences.SELECTION -> R.color.selection_color
            ColorPreferences.POINT_CLOUD -> R.color.color_control_activated
        }

        return ColorTools.toGdxColor(context, colorRes)
    }

    override fun getNumberPreference(preference: NumberPreferences): BigDecimal {
        // An exhaustive when over every Value: integer resources become whole BigDecimals, and
        // other values come from SdkSettings keys or a fraction resource.
        return when (preference) {
            NumberPreferences.CAMERA_FLOOR_HEIGHT -> getNumberResource(R.integer.configurator_camera_floor_height)
            NumberPreferences.CAMERA_FOV_FACTOR -> getNumberResource(R.integer.configurator_camera_fov_factor)
            NumberPreferences.CAMERA_INITIAL_VIEW_ANGLE_HORIZONTAL -> getNumberResource(R.integer.configurator_camera_angle_horizontal)
            NumberPreferences.CAMERA_INITIAL_VIEW_ANGLE_VERTICAL -> getNumberResource(R.integer.configurator_camera_angle_vertical)
            NumberPreferences.CAMERA_INITIAL_POSITION_FACTOR -> BigDecimal(SdkSettings.getDecimalSetting(context, "CONFIGURATOR_INITIAL_ZOOM"))
            NumberPreferences.DEMO_ROTATION_DELAY -> getNumberResource(R.integer.configurator_demo_rotation_delay)
            NumberPreferences.CONFIGURATOR_SELECTION_EFFECT_SCALE -> {
                val typedValue = TypedValue()
                context.resources.getValue(
                    R.fraction.inn_configurator_selection_effect_scale,
                    typedValue,
                    true
                )
                // Built from the float's string form rather than its binary value, so a float of
                // 1.2 yields exactly 1.2 instead of 1.2000000476837158203125.
                BigDecimal(typedValue.float.toString())
            }
            NumberPreferences.DAYS_BEFORE_OUTDATED_CACHE -> getNumberResource(R.integer.days_before_outdated_cache)
            NumberPreferences.DAYS_BEFORE_REFRESH_SUGGESTION -> getNumberResource(R.integer.days_before_cache_refresh_suggestion)
            NumberPreferences.SCREENSHOTATOR_VIEW_ANGLE_HORIZONTAL -> BigDecimal(
                SdkSettings.getNumberSetting(
                    context,
                    "SCREENSHOTATOR_VIEW_ANGLE_HORIZONTAL"
                )
            )
            NumberPreferences.SCREENSHOTATOR_VIEW_ANGLE_VERTICAL -> BigDecimal(
                SdkSettings.getNumberSetting(
                    context,
                    "SCREENSHOTATOR_VIEW_ANGLE_VERTICAL"
                )
            )
            NumberPreferences.SCREENSHOTATOR_FOV_FACTOR -> BigDecimal(
                SdkSettings.getNumberSetting(
                    context,
                    "SCREENSHOTATOR_FOV_FACTOR"
                )
            )
            NumberPreferences.SCREENSHOTATOR_SIZE_WIDTH -> BigDecimal(SdkSettings.getNumberSetting(context, "SCREENSHOTATOR_OUTPUT_WIDTH"))
            NumberPreferences.SCREENSHOTATOR_SIZE_HEIGHT -> BigDecimal(
                SdkSettings.getNumberSetting(
                    context,
                    "SCREENSHOTATOR_OUTPUT_HEIGHT"
                )
            )
            // Uses the platform's own long animation duration resource, not an app resource.
            NumberPreferences.CONFIGURATOR_TOOLBOX_ANIM_DURATION -> getNumberResource(android.R.integer.config_longAnimTime)
        }
    }

    override fun refresh(vararg refreshables: Refreshable) {
        // Only the BaseActivity delegate is refreshed; with no delegate the call does nothing.
        callbackDelegate?.refresh(*refreshables)
    }

    /**
     * Resolves both id references and maps each one to its enum. An unknown target in either
     * resource throws IllegalArgumentException, so both resources must reference one of the ids
     * listed.
     */
    private fun getConfigurationDisplay(
        @IdRes displayRes: Int,
        @IdRes toolbarDisplayRes: Int
    ): ConfigurationMode {
        return ConfigurationMode(
            TypedValue().apply { context.resources.getValue(displayRes, this, true) }
                .let {
                    when (it.resourceId) {
                        com.talrerel.quadenix.android.optimumambiance.R.id.configuration_display_full_poi -> ConfigurationMode.PoiDisplay.ALL_POI
                        com.talrerel.quadenix.android.optimumambiance.R.id.configuration_display_add_poi -> ConfigurationMode.PoiDisplay.ONLY_ADD_POI
                        com.talrerel.quadenix.android.optimumambiance.R.id.configuration_display_add_and_shade_poi -> ConfigurationMode.PoiDisplay.ADD_AND_SHADE_POI
                        com.talrerel.quadenix.android.optimumambiance.R.id.configuration_display_no_poi -> ConfigurationMode.PoiDisplay.NO_UI
                        else -> throw IllegalArgumentException("Unsupported configuration display !")
                    }
                },
            TypedValue().apply {
                context.resources.getValue(
                    toolbarDisplayRes,
                    this,
                    true
                )
            }
                .let {
                    when (it.resourceId) {
                        com.talrerel.quadenix.android.optimumambiance.R.id.configuration_toolbar_display_none -> ConfigurationMode.ToolbarDisplay.NO_TOOLBAR
                        com.talrerel.quadenix.android.optimumambiance.R.id.configuration_toolbar_display_only_delete -> ConfigurationMode.ToolbarDisplay.ONLY_DELETE
                        com.talrerel.quadenix.android.optimumambiance.R.id.configuration_toolbar_display_circle_arc -> ConfigurationMode.ToolbarDisplay.CIRCLE_ARC
                        com.talrerel.quadenix.android.optimumambiance.R.id.configuration_toolbar_display_horizontal -> ConfigurationMode.ToolbarDisplay.HORIZONTAL
                        com.talrerel.quadenix.android.optimumambiance.R.id.configuration_toolbar_display_vertical -> ConfigurationMode.ToolbarDisplay.VERTICAL
                        else -> throw IllegalArgumentException("Unsupported toolbar display !")
                    }
                }
        )
    }

    /**
     * Writes into the three caller-owned rectangles in place and returns nothing. When no
     * configurator is registered they are left untouched. Sizes are in pixels, measured against
     * the libGDX surface size.
     */
    override fun fillAvailableViewPort(
        noSpecificUI: Rectangle,
        poicOpened: Rectangle,
        poiiOpened: Rectangle
    ) {
        configurator?.let { configurator ->
            val activity: Activity = configurator.baseActivity()
            val resources: Resources = activity.resources
            val useBottomUi = resources.getBoolean(R.bool.configurator_menu_bottom_ui)
            val graphicsDimension = Point(Gdx.graphics.width, Gdx.graphics.height)
            // 80 dp converted to pixels and truncated, e.g. 160 px at a density of 2.0. It is used
            // as the navigation bar's thickness.
            val navigationBarSize =
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80f, activity.resources.displayMetrics).toInt()
                    .toFloat()
            // Photo popup size plus 12 dp, with the dp part truncated to whole pixels before the
            // sum is converted to a float.
            val paddingSize = (resources.getDimensionPixelOffset(R.dimen.popup_detail_photo_size) +
                    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12f, activity.resources.displayMetrics)
                        .toInt()).toFloat()
            // In bottom-UI mode the chooser's height resource is used, because the chooser sits
            // below the scene. Otherwise the wider resource is chosen when any of the three
            // recycler column counts is above 1.
            val partChooserWidthRes =
                if (useBottomUi) R.dimen.part_chooser_height else if (max(
                        resources.getInteger(R.integer.part_chooser_accessories_recyclers_columns),
                        max(
                            resources.getInteger(R.integer.part_chooser_shades_recyclers_columns),
                            resources.getInteger(R.integer.part_chooser_themes_recyclers_columns)
                        )
                    )
                    > 1
                ) R.dimen.part_chooser_multiple_columns_width else R.dimen.part_chooser_width
            // Top bar height, plus the recap banner height when that banner is enabled. The scene
            // is shortened by this amount in every layout.
            var topOffset =
                resources.getDimensionPixelOffset(R.dimen.visualization_top_bar_height).toFloat() +
                        if (resources.getBoolean(R.bool.enable_configurator_top_recap_banner)) resources.getDimensionPixelOffset(
                            R.dimen.visualization_top_bar_recap_banner_height
                        ).toFloat() else 0f
            // The chooser size gets a 20% margin, e.g. 300 px becomes 360 px.
            val openedPartChooserSize = resources.getDimensionPixelOffset(partChooserWidthRes) * 1.2f
            with(noSpecificUI) {
                // Bottom UI: the navigation bar sits along the bottom edge, so the area starts
                // above it. Example: 1920 px tall, a 160 px bar and a 150 px top offset give a
                // height of 1610. max with 0 keeps small screens from producing negative sizes.
                if (useBottomUi) {
                    x = 0f
                    width = graphicsDimension.x.toFloat()
                    y = navigationBarSize
                    height = max(0f, graphicsDimension.y - topOffset - y)
                } else {
                    x = min(graphicsDimension.x.toFloat(), navigationBarSize)
                    width = max(0f, graphicsDimension.x - navigationBarSize * 2)
                    y = 0f
                    height = max(0f, graphicsDimension.y - topOffset)
                }
            }
            with(poicOpened) {
                // The open chooser takes the bottom strip in bottom-UI mode and the right-hand
                // strip otherwise, so the scene is shifted up or narrowed by
                // openedPartChooserSize.
                if (useBottomUi) {
                    x = 0f
                    width = graphicsDimension.x.toFloat()
                    y = openedPartChooserSize
                    height = max(0f, graphicsDimension.y - topOffset - y)
                } else {
                    x = 0f
                    width = max(0f, graphicsDimension.x - openedPartChooserSize)
                    y = 0f
                    height = max(0f, graphicsDimension.y - topOffset)
                }
            }
            // Copies its horizontal extent from noSpecificUI, so that rectangle must be filled
            // first. Vertically it starts above the photo padding, capped at the screen height.
            with(poiiOpened) {
                x = noSpecificUI.x
                width = noSpecificUI.width
                y = min(graphicsDimension.y.toFloat(), paddingSize)
                height = max(0f, graphicsDimension.y - topOffset - paddingSize)
            }
        }
    }

    /**
     * Returns false when no activity is registered; otherwise it returns UrlOpener's result.
     */
    override fun openUrl(url: String) = currentActivity?.run { UrlOpener.open(this, url) } ?: false

    /**
     * Saves into an optional subfolder of the SDK screenshots directory. Transparency follows the
     * global screenshot-generator setting. The new file is passed to the media scanner with no
     * callback, so the scan runs asynchronously.
     */
    override fun storeScreenshot(
        pixmap: Pixmap,
        folderName: Optional<String>,
        screenshotFileName: String,
        shouldFlipY: Boolean
    ): File {
        val baseDirectory = SdkStorage.getScreenshotsDirectory(context)
        val directory =
            if (folderName.isPresent) File(baseDirectory, folderName.get()) else baseDirectory
        val screenshot = PixmapFiles.save(
            pixmap,
            directory,
            screenshotFileName,
            shouldFlipY,
            ModelConfiguration.isScreenshotGeneratorTransparent
        )!!
        MediaScannerConnection.scanFile(context, arrayOf(screenshot.path), null, null)
        return screenshot
    }

    /**
     * Unlike storeScreenshot, this always saves without transparency and does not run the media
     * scanner.
     */
    override fun storePixmap(
        pixmap: Pixmap,
        folder: File,
        screenshotFileName: String,
        shouldFlipY: Boolean
    ): File =
        PixmapFiles.save(pixmap, folder, screenshotFileName, shouldFlipY, false)!!

    /**
     * The delegate takes precedence: return exits the whole method, so the configurator's activity
     * is used only when no delegate is registered, and only once that configurator is ready.
     */
    override fun logError(error: AppError) {
        callbackDelegate?.let {
            it.onError(error)
            return
        }
        configurator?.let {
            if (it.isReady()) {
                it.baseActivity().onError(error)
            }
        }
    }

    /**
     * Crash reporting is extra: the parent's logging always runs, whether or not the exception is
     * sent to Crashlytics.
     */
    override fun logError(throwable: Throwable, shouldPrintStackTrace: Boolean) {
        if (TalrerelApplication.isCrashReportingEnabled()) {
            Crashlytics.logException(throwable)
        }
        super.logError(throwable, shouldPrintStackTrace)
    }

    /**
     * Breadcrumb lines are sent only while crash reporting is enabled; otherwise they are dropped.
     */
    override fun addLogForNextCrash(linesToLog: List<String>) {
        if (TalrerelApplication.isCrashReportingEnabled()) {
            linesToLog.forEach {
                Crashlytics.log(it)
            }
        }
    }

    /**
     * Runs on the current activity's UI thread, and does nothing when no activity is registered.
     * The body is synchronized on the controller, so the timestamp check and the toast swap happen
     * as one step.
     */
    override fun displayInformativeMessage(message: String, isLong: Boolean) {
        this.currentActivity?.runOnUiThread {
            synchronized(this) {
                val now = System.currentTimeMillis()
                // Messages arriving within 4 s of the last toast are dropped
                if (now - lastToastTimeStamp < 4000) return@runOnUiThread
                // Cancels the earlier toast if it is still reachable, so two toasts never overlap.
                lastToast?.let { it.get()?.cancel() }
                lastToast = null
                // currentActivity is read again on the UI thread, because clearActivity may have
                // run between posting and running; a null here skips the toast and leaves the
                // timestamp unchanged.
                val activity = this.currentActivity
                activity?.let {
                    val toast = Toast.makeText(
                        activity,
                        message,
                        if (isLong) Toast.LENGTH_LONG else Toast.LENGTH_SHORT
                    )
                    lastToast = WeakReference(toast)
                    // The timestamp changes only when a toast is shown. Example: a toast at
                    // t=10000 causes one at 12500 to be dropped, while one at 14000 is shown.
                    lastToastTimeStamp = now
                    toast.show()
                }
            }
        }
    }

    /**
     * Queues a ShowDialogAction on the configurator's dialogRequests stream, where it is handled
     * elsewhere; with no configurator registered the request is dropped.
     */
    override fun displayDialog(
        dialogType: Dialogs.DialogType,
        informationOptional: Optional<Action0>,
        shouldRunOnUiThread: Boolean
    ) {
        configurator?.let { c ->
            c.dialogRequests.onNext(ShowDialogAction(c, dialogType, informationOptional))
        }
    }

    /**
     * Queues the matching HideDialogAction on the same stream, and is dropped the same way when no
     * configurator is registered.
     */
    override fun hideDialog(dialogType: Dialogs.DialogType) {
        configurator?.let { c ->
            c.dialogRequests.onNext(HideDialogAction(c, dialogType))
        }
    }
}
