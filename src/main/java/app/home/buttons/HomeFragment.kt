/*
 * Shows the home screen. In onCreate the HOME controller is fetched and attached, and its data
 * drives refreshViews, which binds both buttons, the default background and the furniture name. A
 * button click opens or closes its panel, and a click on its image opens a catalogue item through
 * MainActivity. Selecting a point of interest loads its furniture on the side, stores it in
 * furniture and refreshes afterwards. A refresh does nothing while the controller has no data.
 */
package app.home.buttons

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.glide.request.AnimationType
import app.preferences.AppPreferences
import app.videoplayer.HomeScreenVideo
import app.wrap.AppContext
import com.bumptech.glide.Glide
import com.google.common.base.Optional
import com.talrerel.quadenix.android.activities.BaseActivity
import com.talrerel.quadenix.android.activities.MainActivity
import com.talrerel.quadenix.android.activities.navigation.NavigationAction
import com.talrerel.quadenix.android.activities.fragments.BaseFragment
import com.talrerel.quadenix.android.activities.fragments.home.HomeSlideGridFragment
import com.talrerel.quadenix.android.interfaces.controllers.ControllerBase.CatalogVisualization
import com.talrerel.quadenix.android.interfaces.controllers.HomeController
import com.talrerel.quadenix.android.interfaces.controllers.HomeListener
import com.talrerel.quadenix.android.optimumambiance.R
import com.talrerel.quadenix.android.runtimeObjects.navigation.catalog.CatalogItem
import com.talrerel.quadenix.android.util.views.InteractiveImageViewInterface
import com.talrerel.quadenix.android.util.views.InteractiveImageViewListener
import com.talrerel.quadenix.core.controller.utils.SubscriptionHelper
import com.talrerel.quadenix.core.datalayer.DataLayer
import com.talrerel.quadenix.core.model.objects.server.Furniture
import com.talrerel.quadenix.core.model.objects.server.PhotoPointOfInformation
import io.reactivex.android.schedulers.AndroidSchedulers

/**
 * The home screen: the trends slides (or the default background), the two home buttons with
 * their panels, and the furniture of the selected point of interest.
 */
class HomeFragment : BaseFragment<HomeFragmentViewHolder>(R.layout.fragment_home), HomeListener, InteractiveImageViewListener {
    /**
     * It is null until onCreate; every use goes through ?., so calls made before then are skipped.
     */
    var controller: HomeController? = null

    /**
     * Changed only through updateFurniture and read by refreshViews; absent means no name is
     * shown.
     */
    var furniture: Optional<Furniture> = Optional.absent()
        private set

    /**
     * Holds the furniture loads added in notifyPOISelected until onStop clears them.
     */
    private val subscriptions = SubscriptionHelper()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        controller = (controllers().get(CatalogVisualization.HOME) as HomeController).also { it.initAndAttach(this) }
    }

    override fun createViewInternal(root: View) = HomeFragmentViewHolder(root)

    override fun initView(views: HomeFragmentViewHolder, savedState: Bundle?) {
        // The pager's fragment is added only when none is there, so the fragment restored after
        // re-creation is kept. commitNow makes it present before the first refresh below.
        if (null == childFragmentManager.findFragmentById(R.id.fragment_home_pager)) {
            childFragmentManager.beginTransaction().replace(R.id.fragment_home_pager, HomeSlideGridFragment()).commitNow()
        }
        val buttons = views.buttons
        buttons.primaryButton.setOnClickListener {
            // A click while any panel is open only closes the panels. Only when both are closed
            // does it open this button's panel, so going from one panel to the other takes two
            // clicks.
            if (!buttons.hidePrimaryAndSecondaryViews(AnimationType.ANIMATE)) buttons.showPrimaryView(AnimationType.ANIMATE)
        }
        buttons.secondaryButton.setOnClickListener {
            if (!buttons.hidePrimaryAndSecondaryViews(AnimationType.ANIMATE)) buttons.showSecondaryView(AnimationType.ANIMATE)
        }
        buttons.dim.setOnClickListener { withViews(HidePanelsAction) }
        // Nothing opens while the controller has no data.
        views.primaryImage.setOnClickListener { controller?.data()?.let { openCatalog(it.primaryBinding) } }
        views.secondaryImage.setOnClickListener { controller?.data()?.let { openCatalog(it.secondaryBinding) } }
        refreshViews(this)
        // Shown again by Back, the home has its own title and the drawer's icon
        displayTitle(getString(BaseActivity.DrawerItem.HOME.label))
        performAction(NavigationAction.DRAWER)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The panels' open state is saved, so that it can come back with the fragment.
        withViews { buttons.saveState(outState) }
    }

    override fun onStart() {
        super.onStart()
        controller?.onStart()
    }

    override fun onStop() {
        controller?.onStop()
        // The controller is stopped before the pending loads are cleared, and both happen before
        // super.onStop.
        subscriptions.clear()
        super.onStop()
    }

    /** While the home video flag is set, the server's video plays over the home screen until it is closed. */
    override fun displayAutomaticHelp() {
        // It returns early when the screen is not flagged, and at the next line when there is no
        // server version or no video URL.
        if (!AppPreferences.isScreenFlagged(requireContext(), HomeScreenVideo.SCREEN_ID)) return
        val url = AppContext.instance.serverVersion().orNull()?.videoUrl ?: return
        // Closing the video asks the controller to remove it.
        HomeScreenVideo.show(requireActivity(), url) { controller?.removeHomeScreenVideo() }
    }

    override fun onNextPage() {}

    override fun onCatalogItemSelected(item: CatalogItem) {
        (activity as? MainActivity)?.openCatalog(item)
    }

    /** The catalogue that a home button's panel opens: its category, else its catalogue's products. */
    private fun openCatalog(binding: HomeController.ButtonBinding) {
        // For example, BOUND_CATEGORY opens the direct children of the binding's category.
        // MAIN_CATEGORIES with no catalogue opens all children of the default catalogue, with the
        // kind MAIN_CATEGORIES. CATALOGS and SPRINGBOARD open with the kind CATALOGS.
        val item = when (binding.type()) {
            HomeController.ButtonType.BOUND_CATEGORY -> CatalogItem(CatalogItem.Type.DIRECT_CHILDREN, binding.category, binding.catalog)
            HomeController.ButtonType.MAIN_CATEGORIES, HomeController.ButtonType.CATALOGS, HomeController.ButtonType.SPRINGBOARD -> CatalogItem(
                CatalogItem.Type.ALL_CHILDREN, null, binding.catalog ?: AppContext.catalogs().defaultCatalog(false),
                if (binding.type() == HomeController.ButtonType.MAIN_CATEGORIES) CatalogItem.Kind.MAIN_CATEGORIES else CatalogItem.Kind.CATALOGS
            )
            // A slides button, or one with no type, opens nothing.
            HomeController.ButtonType.SLIDES, null -> return
        }
        onCatalogItemSelected(item)
    }

    override fun onSlideSelectionChanged(type: HomeSlideGridFragment.HomeSlideSelectionType) {
        refreshViews(this)
    }

    /** The furniture of a selected point of interest is loaded; none is shown otherwise. */
    override fun notifyPOISelected(origin: InteractiveImageViewInterface?, poi: PhotoPointOfInformation?) {
        // With no point selected, the shown furniture is cleared and the views refresh at once,
        // with no load.
        if (null == poi) {
            updateFurniture(this, Optional.absent())
            refreshViews(this)
            return
        }
        val holder = HomeFragmentHolder(this, poi)
        subscriptions.add(poi) {
            // firstOrError fails if the stream ends without a value. Results are handled on the
            // main thread, and the refresh in doFinally runs after success, after error and on
            // disposal.
            DataLayer.furnitures().getByIds(listOf(poi.furnitureId)).firstOrError()
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(HomeRefreshRunnable(holder))
                .subscribe(FurnitureObserver(holder), FurnitureErrorHandler(holder))
        }
    }

    companion object {
        /** The furniture shown from the next refresh on. */
        fun updateFurniture(fragment: HomeFragment, furniture: Optional<Furniture>) {
            fragment.furniture = furniture
        }

        /** Shows the buttons' bindings, the background and the furniture. */
        fun refreshViews(fragment: HomeFragment) {
            // Before the controller has data, no view is touched.
            val data = fragment.controller?.data() ?: return
            fragment.withViews {
                val views = this
                bind(views.buttons.primaryButton, views.primaryImage, data.primaryBinding)
                bind(views.buttons.secondaryButton, views.secondaryImage, data.secondaryBinding)
                // Whether the default background shows depends only on there being no slides.
                DefaultBackgroundVisibility(data.slides.isEmpty()).invoke(views)
                views.furnitureName.visibility = if (fragment.furniture.isPresent) View.VISIBLE else View.GONE
                views.furnitureName.text = fragment.furniture.orNull()?.name()
            }
        }

        private fun bind(button: TextView, image: ImageView, binding: HomeController.ButtonBinding) {
            // A button with no type is hidden but still gets its label and image.
            button.visibility = if (binding.type() == null) View.GONE else View.VISIBLE
            button.text = binding.label
            // An image is loaded only when the binding has one; otherwise the ImageView keeps what
            // it showed before.
            binding.image?.let { Glide.with(image).load(it).apply(HomeFragmentViewHolder.GLIDE_OPTIONS).into(image) }
        }
    }
}
