/*
 * Drives the home screen: it reads the page style from resources, sets up the primary and
 * secondary buttons from the default catalogue, loads the slides and routes shortcut clicks.
 * Registered HomeListener screens and attached interactive images receive the fan-out, sharing the
 * selected slide and the current point of interest held here. initAndAttach must run first,
 * because until it does every method that checks attached returns early. onStart starts the slide
 * fetch and onStop clears the keyed subscriptions. The two button bindings survive recreation
 * through the saved-state bundle.
 */
package app.controllers.catalog

import android.content.Context
import android.os.Bundle
import android.util.TypedValue
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.google.android.gms.internal.measurement.AppHelpers
import com.google.common.base.Optional
import com.talrerel.quadenix.android.activities.BarcodeActivity
import com.talrerel.quadenix.android.activities.fragments.BaseFragment
import com.talrerel.quadenix.android.activities.fragments.home.HomeSlideGridFragment
import com.talrerel.quadenix.android.analytics.tracking.ShortcutTracker
import com.talrerel.quadenix.android.interfaces.controllers.ControllerBase
import com.talrerel.quadenix.android.interfaces.controllers.HomeController
import com.talrerel.quadenix.android.interfaces.controllers.HomeListener
import com.talrerel.quadenix.android.optimumambiance.R
import com.talrerel.quadenix.android.runtimeObjects.navigation.catalog.CatalogItem
import app.preferences.AppPreferences
import com.talrerel.quadenix.android.util.category.CategoryImage
import com.talrerel.quadenix.android.util.views.InteractiveImageViewInterface
import com.talrerel.quadenix.android.util.views.InteractiveImageViewListener
import app.wrap.AppContext
import com.talrerel.quadenix.core.controller.reporting.CrashReport
import com.talrerel.quadenix.core.controller.controllers.BaseControllerImpl
import quadenix.core.controller.states.ProjectState
import com.talrerel.quadenix.core.controller.utils.ConfiguratorNavigation
import com.talrerel.quadenix.core.controller.utils.SubscriptionHelper
import com.talrerel.quadenix.core.data.manager.DataManager
import com.talrerel.quadenix.core.model.configuration.ModelConfiguration
import com.talrerel.quadenix.core.model.enums.enums_3d.Mode3d
import com.talrerel.quadenix.core.model.objects.server.Catalog
import com.talrerel.quadenix.core.model.objects.server.HomePageShortcut
import com.talrerel.quadenix.core.model.objects.server.HomePageShortcut.ShortcutType
import com.talrerel.quadenix.core.model.objects.server.HomeSlide
import com.talrerel.quadenix.core.model.objects.server.PhotoPointOfInformation
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import java.util.HashSet

class HomeControllerImpl(instanceKey: ControllerBase.ControllerInstanceKey) : BaseControllerImpl(instanceKey), HomeController {
    /**
     * Keys for the subscription slots in the helper: one for the slide fetch and one for a
     * shortcut's category lookup.
     */
    enum class HomeActivitySubscriptions {
        TRENDS,
        SHORTCUT
    }
    /**
     * Holds the Rx subscriptions by key and is emptied in onStop.
     */
    private val subscriptions = SubscriptionHelper()
    /**
     * Shared state handed out by data(), including the button bindings, the slides and the
     * selected slide.
     */
    private val mData = HomeController.HomeData()
    /**
     * Last point selected, replayed to each image that attaches later; null means no selection.
     */
    private var mCurrentPoi: PhotoPointOfInformation? = null
    /**
     * Screens that get slide, catalogue item and next-page callbacks, and point callbacks when
     * they are image listeners; because this is a set, each listener is held once.
     */
    private val mListeners = HashSet<HomeListener>()
    /**
     * Interactive images that receive point selections; the origin of a selection is matched
     * against these by identity.
     */
    private val mImagesInterface = HashSet<InteractiveImageViewInterface>()
    /**
     * Cached style, null until homePageStyle() first succeeds.
     */
    private var homePageStyle: HomeController.HomePageStyle? = null

    /**
     * Reads the style once and caches it. For example, a resolved resourceId equal to
     * R.id.homepage_style_classic gives CLASSIC. Any id not listed throws IllegalArgumentException
     * and leaves the cache null, so the next call reads the resource and throws again.
     */
    override fun homePageStyle(): HomeController.HomePageStyle {
        if (null == homePageStyle) {
            val value = TypedValue()
            // getValue fills the TypedValue it is given, with references resolved.
            context().resources.getValue(R.id.homepage_style_value, value, true)
            this.homePageStyle = when (value.resourceId) {
                R.id.homepage_style_classic -> HomeController.HomePageStyle.CLASSIC
                R.id.homepage_style_mecazza -> HomeController.HomePageStyle.MECAZZA
                R.id.homepage_style_stressless -> HomeController.HomePageStyle.STRESSLESS
                R.id.homepage_style_maisonsdumonde -> HomeController.HomePageStyle.MAISONS_DU_MONDE
                R.id.homepage_style_bobochic -> HomeController.HomePageStyle.BOBOCHIC
                R.id.homepage_style_rochebobois -> HomeController.HomePageStyle.ROCHE_BOBOIS
                R.id.homepage_style_luissilva -> HomeController.HomePageStyle.LUIS_SILVA
                else -> throw IllegalArgumentException("Unsupported home page style")
            }
        }
        // Not null here, since the when above either assigned a value or threw.
        return homePageStyle!!
    }

    /**
     * copyFrom is called on the bindings mData already holds rather than replacing them, so they
     * stay the same instances.
     */
    override fun onRetrieveInstanceState(savedState: Bundle?) {
        super.onRetrieveInstanceState(savedState)
        if (null != savedState) {
            // Both entries must be present, as onSaveInstanceState writes them; a missing one
            // gives null and the non-null cast throws.
            mData.primaryBinding.copyFrom(savedState.getSerializable(bindingKey("PRIMARY_BINDING_KEY")) as HomeController.ButtonBinding)
            mData.secondaryBinding.copyFrom(savedState.getSerializable(bindingKey("SECONDARY_BINDING_KEY")) as HomeController.ButtonBinding)
        }
    }

    /**
     * Setup runs only on the first call, and later calls just add the listener. HashSet.add
     * returns false for a listener already held, so no second lifecycle observer is attached for
     * it.
     */
    override fun initAndAttach(listener: HomeListener?) {
        if (!attached) {
            setMode(BaseFragment.DisplayMode.NORMAL)
            // The default catalogue, possibly null, drives both buttons; setupPrimaryButton and
            // setupSecondaryButton each handle null.
            val catalog = AppContext.catalogs().defaultCatalog(true)
            setupPrimaryButton(mData.primaryBinding, context(), catalog)
            setupSecondaryButton(mData.secondaryBinding, context(), catalog)
            // Every method that checks attached returns early until this is set.
            attached = true
        }
        if (null != listener && mListeners.add(listener)) {
            // A screen leaves the listeners when it is destroyed, so a screen that replaces it
            // does not share the callbacks with it
            (listener as? LifecycleOwner)?.lifecycle?.addObserver(object : DefaultLifecycleObserver {
                override fun onDestroy(owner: LifecycleOwner) {
                    mListeners.remove(listener)
                }
            })
        }
    }

    /**
     * When the video flag is set and the remove fails, that flag is cleared and the method calls
     * itself. If clearing makes isScreenFlagged false, the second pass takes the else branch and
     * removes the catalogue screen when that one is flagged.
     */
    override fun removeHomeScreenVideo() {
        if (!attached) {
            return
        }
        // A stored video screen that cannot be shown is forgotten and the next one is tried
        if (AppPreferences.isScreenFlagged(context(), "HOME_SCREEN_VIDEO_ID")) {
            if (!context().remove("HOME_SCREEN_VIDEO_ID")) {
                AppPreferences.clearScreenFlag(context(), "HOME_SCREEN_VIDEO_ID")
                removeHomeScreenVideo()
            }
        } else {
            if (AppPreferences.isScreenFlagged(context(), "HOME_SCREEN_CATALOG_ID")) {
                context().remove("HOME_SCREEN_CATALOG_ID")
            }
        }
    }

    override fun onStart() {
        if (!attached) {
            return
        }
        // Once mData.slides holds any slide, later starts skip the fetch.
        if (mData.slides.size <= 0) {
            subscriptions.add(HomeActivitySubscriptions.TRENDS) {
                // Remote trends are fetched first; if that completes with no items, the cached
                // ones are fetched instead, and the results are handled on the main thread.
                DataManager.trends().remote().fetch(HomeSlide::class.java)
                        .switchIfEmpty(DataManager.cache().remote().fetch(HomeSlide::class.java))
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(TrendsNext(this), TrendsFailure(this), TrendsComplete(this))
            }
        }
    }

    override fun onStop() {
        // Clears every keyed subscription, both the slide fetch and any shortcut lookup; if
        // mData.slides is still empty, the next onStart starts the fetch again.
        subscriptions.clear()
    }

    override fun detachInteractiveImage(image: InteractiveImageViewInterface) {
        // After removal the image gets no further point selections.
        mImagesInterface.remove(image)
    }

    /**
     * Stores poi first so that images attached later start from it; a null poi clears the
     * selection for everyone notified.
     */
    override fun notifyPOISelected(origin: InteractiveImageViewInterface?, poi: PhotoPointOfInformation?) {
        if (!attached) {
            return
        }
        mCurrentPoi = poi
        // Example: with images A, B and C and origin A, only B and C are told; with a null origin
        // all three are told, and so are the image-listener screens.
        for (image in mImagesInterface) {
            // The image that raised the selection is not notified again
            if (origin != null && image === origin) continue
            image.onPOISelected(poi)
        }
        // The screens that show the point's furniture are told too, unless an image told them
        if (origin == null) mListeners.filterIsInstance<InteractiveImageViewListener>().forEach { it.notifyPOISelected(null, poi) }
    }

    /**
     * A null shortcut only clears the point selection; every other branch needs initAndAttach to
     * have run.
     */
    override fun onHomeShortcutClicked(shortcut: HomePageShortcut?) {
        if (!attached) {
            return
        }
        if (null != shortcut) {
            when (shortcut.type()) {
                // CATEGORY resolves by targetId and EXTERNAL_CATEGORY by targetReference; both are
                // tracked before the lookup and both use the SHORTCUT key.
                ShortcutType.CATEGORY -> {
                    ShortcutTracker.track(shortcut)
                    subscriptions.add(HomeActivitySubscriptions.SHORTCUT) {
                        CatalogItem.fromCategory(context(),
                                shortcut.targetId())
                                .subscribe(ShortcutCategoryNext(this),
                                        ShortcutCategoryFailure(this))
                    }
                }
                ShortcutType.EXTERNAL_CATEGORY -> {
                    ShortcutTracker.track(shortcut)
                    subscriptions.add(HomeActivitySubscriptions.SHORTCUT) {
                        CatalogItem.fromCategory(context(),
                                shortcut.targetReference())
                                .subscribe(ExternalCategoryNext(this),
                                        ExternalCategoryFailure(this))
                    }
                }
                ShortcutType.WHITEPAGE -> {
                    // With the flag off, a whitepage click does nothing.
                    if (isFeatureEnabled(R.bool.enable_whitepage)) {
                        ConfiguratorNavigation.openWhitePage()
                    }
                }
                // Loads the shortcut's furniture project in CLEAN_LOAD_CONFIG mode, passing
                // Optional.absent(), and shows any error's crash-report message.
                ShortcutType.FURNITURE -> ConfiguratorNavigation.loadProject(subscriptions,
                        shortcut.targetId(), Optional.absent(),
                        ProjectState.LoadMode.CLEAN_LOAD_CONFIG,
                        Consumer<Throwable> { throwable -> context().showError(CrashReport.of(throwable).message) })
                ShortcutType.QR_CODES -> BarcodeActivity.start(context())
                ShortcutType.AR -> {
                    // Picks AR when the model configuration reports it available, otherwise the
                    // viewer mode.
                    val mode3d: Mode3d = if (ModelConfiguration.isARAvailable) Mode3d.AR else Mode3d.VIEWER
                    ConfiguratorNavigation.setMode3d(mode3d)
                }
                ShortcutType.NEXT_PAGE -> {
                    // Every registered listener is told, since there is no origin to skip here.
                    for (listener in mListeners) {
                        listener.onNextPage()
                    }
                }
                else -> throw IllegalArgumentException("Unsupported shortcut type : " + shortcut.type())
            }
        } else {
            notifyPOISelected(null, null)
        }
    }

    /**
     * Stores the slide and tells the other listeners about it. It then clears any selected point
     * through notifyPOISelected, which reaches the images and the image-listener screens.
     */
    override fun setSlideSelection(origin: HomeListener?, slide: HomeSlide?, type: HomeSlideGridFragment.HomeSlideSelectionType) {
        if (!attached) {
            return
        }
        mData.selectedSlide = slide
        for (listener in mListeners) {
            // Compared with equals; a null origin means every listener is told.
            if (listener != origin) {
                listener.onSlideSelectionChanged(type)
            }
        }
        if (mCurrentPoi != null) {
            notifyPOISelected(null, null)
        }
    }

    /**
     * Returns the controller's own HomeData instance, so callers read and change live state.
     */
    override fun data() = mData

    /** The fragment falls back to this point of interest, or to none. */
    fun update(fragment: HomeListener, poi: PhotoPointOfInformation?) {
        // With a null origin, every attached image and every image-listener screen receives poi.
        notifyPOISelected(null, poi)
    }

    /** A shortcut's catalogue item goes to the listeners. */
    fun openCatalogItem(item: CatalogItem) {
        // Every registered listener receives the same item.
        for (listener in mListeners) {
            listener.onCatalogItemSelected(item)
        }
    }

    /**
     * Writes the bindings under the keys that onRetrieveInstanceState reads back.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putSerializable(bindingKey("PRIMARY_BINDING_KEY"), mData.primaryBinding)
        outState.putSerializable(bindingKey("SECONDARY_BINDING_KEY"), mData.secondaryBinding)
    }

    /**
     * A new image is brought to the current selection at once; adding an image already held only
     * repeats that call.
     */
    override fun attachInteractiveImage(image: InteractiveImageViewInterface) {
        mImagesInterface.add(image)
        image.onPOISelected(mCurrentPoi)
    }

    companion object {
        /**
         * The checks run in order. A hidden button is only reset, and a null catalogue gives
         * CATALOGS. With springboard on, the type is SPRINGBOARD and the button shows either the
         * bound category or the catalogue itself. Otherwise a bound category gives BOUND_CATEGORY,
         * then main categories give MAIN_CATEGORIES, and anything left gives CATALOGS.
         */
        fun setupPrimaryButton(binding: HomeController.ButtonBinding, context: Context, catalog: Catalog?) {
            // Clears the previous setup first, so a hidden button keeps no stale values.
            binding.reset()
            if (!AppContext.settings().homePageSettings().displayPrimaryButton) {
                return
            }
            if (null != catalog) {
                if (context.resources.getBoolean(R.bool.use_springboard)) {
                    binding.setType(HomeController.ButtonType.SPRINGBOARD)
                    if (catalog.hasPrimaryBinding()) {
                        bindCategory(context, binding, catalog.primaryBinding())
                    } else {
                        binding.catalog = catalog
                        binding.image = DataManager.thumbnails().forCatalog(catalog)
                        binding.label = AppHelpers.text(context, R.string.catalogs)
                    }
                    return
                } else {
                    if (catalog.hasPrimaryBinding()) {
                        binding.setType(HomeController.ButtonType.BOUND_CATEGORY)
                        bindCategory(context, binding, catalog.primaryBinding())
                        return
                    } else {
                        // With no bound category and main categories off, control falls through to
                        // CATALOGS below.
                        if (AppContext.settings().isMainCategories()) {
                            binding.setType(HomeController.ButtonType.MAIN_CATEGORIES)
                            binding.catalog = catalog
                            binding.image = DataManager.thumbnails().forCatalog(catalog)
                            binding.label = AppHelpers.text(context, R.string.catalogs)
                            return
                        }
                    }
                }
            }
            // Reached when the catalogue is null or no branch above returned; only the type and
            // label are set.
            binding.setType(HomeController.ButtonType.CATALOGS)
            binding.label = AppHelpers.text(context, R.string.catalogs)
        }

        /**
         * A hidden button is only reset, and a catalogue with a secondary binding gives
         * BOUND_CATEGORY. Anything else, including a null catalogue, gives SLIDES labelled with
         * the trends string.
         */
        fun setupSecondaryButton(binding: HomeController.ButtonBinding, context: Context, catalog: Catalog?) {
            binding.reset()
            if (!AppContext.settings().homePageSettings().displaySecondaryButton) {
                return
            }
            if (null != catalog && catalog.hasSecondaryBinding()) {
                binding.setType(HomeController.ButtonType.BOUND_CATEGORY)
                bindCategory(context, binding, catalog.secondaryBinding())
                return
            }
            binding.setType(HomeController.ButtonType.SLIDES)
            binding.label = AppHelpers.text(context, R.string.trends)
        }

        /**
         * Fills the category, catalogue, thumbnail and label of a bound button; an unknown id
         * throws before the binding is changed.
         */
        fun bindCategory(context: Context, binding: HomeController.ButtonBinding, categoryId: Long) {
            val category = AppContext.categories().find(categoryId)
            if (null == category) {
                throw IllegalArgumentException("Bound category cannot be retrieved : $categoryId")
            }
            binding.category = category
            // The catalog comes from the category, not from the catalog passed to setup.
            binding.catalog = AppContext.catalogs().byId(category.catalogId())
            binding.image = DataManager.thumbnails().forCategory(category)
            binding.label = CategoryImage.create(context, category)
        }
    }
}
