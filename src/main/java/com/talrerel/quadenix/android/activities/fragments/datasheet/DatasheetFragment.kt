/*
 * Shows a furniture datasheet as a vertical list of sections: details with action buttons, a grid
 * of detailed fields, the full description and a photo album. An optional top photo sits above the
 * list, and a full-screen album child fragment can be laid over it. onAttach reads the catalog
 * item from the nested arguments, finds the catalog controller for the target mode, registers with
 * it, attaches the datasheet controller once and starts loading. onDatasheetReady runs when
 * loading finishes, and onStart calls it directly if the data is already loaded; it rebuilds the
 * list items and plays the first-display animation, and the adapter then calls bindViewHolder to
 * fill each section from the controller's data. mCurrentPopUp records whether the album is shown,
 * survives recreation through the saved state, and decides what openAlbum, closeAlbum and
 * onBackPressed do.
 */
package com.talrerel.quadenix.android.activities.fragments.datasheet

import android.content.Context
import android.graphics.Bitmap
import android.os.Bundle
import android.text.Html
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.OvershootInterpolator
import androidx.appcompat.content.res.AppCompatResources
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.google.android.gms.internal.measurement.AppHelpers
import com.google.common.base.Optional
import com.google.common.collect.Lists
import app.datasheet.view.DatasheetFragmentView
import app.datasheet.view.PhotoAddedListener
import app.files.DocumentUrls
import app.photo.adapter.PhotoAdapter
import com.talrerel.quadenix.android.activities.BaseActivity
import com.talrerel.quadenix.android.activities.RefreshUtils
import com.talrerel.quadenix.android.activities.controllers.CatalogControllerImpl
import com.talrerel.quadenix.android.activities.fragments.BaseFragment
import com.talrerel.quadenix.android.adapters.FurnitureDescriptionAdapter
import com.talrerel.quadenix.android.interfaces.controllers.ControllerBase
import com.talrerel.quadenix.android.interfaces.controllers.datasheet.DatasheetAlbumListener
import com.talrerel.quadenix.android.interfaces.controllers.datasheet.DatasheetBaseListener
import com.talrerel.quadenix.android.interfaces.controllers.datasheet.DatasheetController
import com.talrerel.quadenix.android.optimumambiance.R
import app.preferences.AppPreferences
import com.talrerel.quadenix.android.runtimeObjects.navigation.catalog.CatalogItem
import app.glide.request.AnimationStyle
import app.glide.request.AnimationType
import com.talrerel.quadenix.android.util.ResourcesUtils
import app.glide.request.ViewAnimator
import com.talrerel.quadenix.android.util.ViewStyler
import com.talrerel.quadenix.android.util.recycler.RecyclerHelper
import com.talrerel.quadenix.android.util.ui.ActionButton
import com.talrerel.quadenix.android.util.views.ShowcaseDisplayer
import com.talrerel.quadenix.android.util.ui.ViewStyle
import com.talrerel.quadenix.common.data.model.furniture.fields.sorting.DynamicFieldSorter
import app.analytics.Analytics
import com.talrerel.quadenix.core.controller.application.ControllerApp
import com.talrerel.quadenix.core.controller.application.Tracking
import com.talrerel.quadenix.core.controller.display.Mode3dHelper
import com.talrerel.quadenix.core.images.ImageScaleType as PhotoStyle
import com.talrerel.quadenix.core.model.enums.enums_3d.Mode3d
import com.talrerel.quadenix.core.model.enums.furniture.FurnitureDescTabs
import com.talrerel.quadenix.core.settings.Settings
import com.talrerel.quadenix.core.user.bookmarks.BookmarkManager
import eu.davidea.flexibleadapter.items.IFlexible
import eu.davidea.viewholders.FlexibleViewHolder
import java.io.IOException
import kotlin.math.ceil

/**
 * A fragment that holds the datasheet widget
 */
class DatasheetFragment : BaseFragment<DatasheetFragmentView>(), DatasheetBaseListener, DatasheetAlbumListener,
    FurnitureDescriptionAdapter.FurnitureDescAdapterProvider {
    /**
     * Set from the catalog controller in onAttach and cleared in onDetach, so every `!!` use
     * assumes the call falls between those two callbacks.
     */
    internal var controller: DatasheetController? = null

    /**
     * Looked up in onAttach by the target controller mode. Besides refreshing navigation, it
     * receives the actions of every button built in the DETAILS section (bookmark long click,
     * visualize, add to cart, open web page).
     */
    private var catalogController: CatalogControllerImpl? = null

    /**
     * Read from the nested argument bundle in onAttach; onDatasheetReady overwrites its
     * configuration with the loaded one.
     */
    private var catalogItem: CatalogItem? = null

    /**
     * Created in onCreate, which Android runs before onCreateView; onCreateView relies on that
     * order when it hands the adapter to the recycler.
     */
    private var adapter: FurnitureDescriptionAdapter? = null

    /**
     * Created lazily on the first bind of an ALBUM row and reused on later binds, so its styling
     * and listener setup run once per fragment instance.
     */
    private var albumAdapter: PhotoAdapter? = null

    /**
     * Starts as HIDDEN and is restored from the saved bundle in onCreate; only openAlbum and
     * closeAlbum change it afterwards.
     */
    private var mCurrentPopUp: PopUpState? = PopUpState.HIDDEN

    /**
     * {@inheritDoc}
     */
    override fun openAlbum(initialPosition: Int) {
        // Opening acts only from HIDDEN. A second call while the album is shown does nothing, so
        // no second album fragment is stacked over the first.
        when (mCurrentPopUp) {
            PopUpState.HIDDEN -> {
                withViews {
                    childFragmentManager.apply {
                        // The album fragment replaces whatever is in
                        // fragment_description_container under a fixed tag, which is how
                        // closeAlbum finds it again. It gets the target controller mode and the
                        // photo index to start from.
                        beginTransaction().setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
                            .replace(
                                R.id.fragment_description_container,
                                FurnitureAlbumFragment.newInstance(
                                    targetController()!!,
                                    initialPosition
                                ),
                                FURNITURE_DESC_ALBUM_FRAGMENT_TAG
                            )
                            .commit()
                    }
                }
                // Once this is ALBUM, onBackPressed consumes back presses and routes them to
                // requestCloseAlbum.
                mCurrentPopUp =
                    PopUpState.ALBUM
            }
            else -> {}
        }
    }

    /**
     * {@inheritDoc}
     */
    override fun closeAlbum() {
        // Closing acts only from ALBUM; any other state is ignored.
        when (mCurrentPopUp) {
            PopUpState.ALBUM -> {
                withViews {
                    childFragmentManager.apply {
                        // If no fragment carries the tag, nothing is removed, but the state below
                        // still returns to HIDDEN.
                        findFragmentByTag(FURNITURE_DESC_ALBUM_FRAGMENT_TAG)?.let {
                            beginTransaction().setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
                                .remove(it).commit()
                        }
                    }
                }
                mCurrentPopUp =
                    PopUpState.HIDDEN
            }
            else -> {}
        }
    }

    /**
     * {@inheritDoc}
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)

        // The catalog item is nested one bundle deep, as newInstance stores it. If the inner
        // bundle or the item is missing, the `!!` throws here; if arguments is null, catalogItem
        // stays null until the load call below.
        arguments?.let {
            catalogItem = it.getBundle(DATASHEET_INNER_BUNDLE_KEY)!!
                .getSerializable(DATASHEET_CATALOG_ITEM_KEY)!! as CatalogItem
        }

        // The controller registry is keyed by the target controller mode. The cast means any
        // registered controller other than CatalogControllerImpl throws ClassCastException here.
        catalogController = controllers().get(targetController()!!) as CatalogControllerImpl
        // Registered so that bookmark refreshes and back presses reach the datasheet.
        catalogController!!.register(this)
        // The datasheet controller comes from the catalog controller, not from this fragment, and
        // can therefore already be attached when a new fragment instance attaches.
        controller = catalogController!!.datasheetController()
        controller!!.apply {
            // The attached flag keeps attach to at most once per controller. Its display mode
            // follows the controller's mode, the same isInDrawer test that newInstance uses.
            if (!attached) {
                attach(
                    if (mode.isInDrawer()) BaseFragment.DisplayMode.DRAWER else BaseFragment.DisplayMode.NORMAL
                )
                attached = true
            }
        }

        // Added so that onDatasheetReady and the album callbacks reach this fragment; onDetach
        // removes it again.
        controller!!.listeners.add(this)

        // Loading is keyed by the furniture id in the catalog item's configuration, plus any
        // search information the catalog controller holds (null when absent, through orNull). A
        // null configuration, furniture or id makes the final `!!` throw.
        controller!!.load(
            catalogItem!!.configuration()?.furniture()?.id()!!,
            catalogController!!.searchInformation().orNull()
        )
    }

    override fun onDestroyView() {
        // The help shown over this screen goes when another screen takes its place
        (requireActivity() as BaseActivity).remove(FURNITURE_SCREEN_VISUALIZE_ID)
        // super runs after the help is removed, while requireActivity still returns the activity.
        super.onDestroyView()
    }

    /**
     * {@inheritDoc}
     */
    override fun onDetach() {
        // Undoes the registration done in onAttach. Both fields are nulled afterwards, so any
        // later `!!` access throws instead of acting on a stale controller.
        catalogController!!.unregister(this)
        catalogController = null

        controller!!.removeListener(this)
        controller = null

        // super is called last, after the controller references are released.
        super.onDetach()
    }

    /**
     * {@inheritDoc}
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        group: ViewGroup?,
        bundle: Bundle?
    ): View? {
        // The layout is inflated by the base class; apply then sets up the returned view before it
        // is handed back to Android.
        return inflateView(
            inflater, group, bundle, R.layout.fragment_description
        ).apply {
            withViews {
                // A grid with span 1 lays the sections out as a single column. adapter!! depends
                // on onCreate having run, which the fragment lifecycle guarantees.
                setupRecycler(
                    RecyclerHelper.grid(recycler, adapter!!, 1)
                )
                // Scroll events from the list are passed to a DescriptionScrollListener that is
                // given this fragment.
                recycler.addOnScrollListener(DescriptionScrollListener(this@DatasheetFragment))
                // Reports a scroll position of 0 once, before any real scroll event arrives.
                scrollChanged(0)
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)

        // The bundle is non-null only on recreation. Android restores child fragments on its own,
        // so restoring the state here keeps onBackPressed and closeAlbum in step with an album
        // fragment that comes back.
        bundle?.let {
            mCurrentPopUp = it.getSerializable(FURNITURE_DESC_FRAGMENT_POPUP_STATE) as PopUpState
        }

        // Both constructor arguments are this fragment: it serves as the adapter's provider
        // (FurnitureDescAdapterProvider), and bindViewHolder below is where it fills the rows.
        adapter = FurnitureDescriptionAdapter(this, this)
    }

    /**
     * {@inheritDoc}
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        outState.run {
            // PopUpState is an enum and therefore Serializable, which is what lets it be stored in
            // the Bundle here and read back in onCreate.
            putSerializable(FURNITURE_DESC_FRAGMENT_POPUP_STATE, mCurrentPopUp)
        }
    }

    /**
     * {@inheritDoc}
     */
    override fun onStart() {
        super.onStart()

        // Update the UI if the datasheet is already loaded
        if (controller!!.data.isLoaded()) {
            // Covers loading that finished before this fragment started or while it was stopped:
            // the list is rebuilt from the existing data right away.
            onDatasheetReady()
        }
    }

    /**
     * {@inheritDoc}
     */
    override fun onStop() {
        controller!!.let {
            // Stopping analytics mirrors the startScreen call in onDatasheetReady. It runs only
            // when the data is loaded, because configuration!! would throw otherwise.
            if (it.data.isLoaded()) {
                Analytics.stopScreen(
                    Tracking.Screen.DATASHEET,
                    it.data.configuration!!.furniture()
                )
            }
        }

        super.onStop()
    }

    /**
     * {@inheritDoc}
     */
    override fun onDatasheetReady() {
        withViews {
            // The catalog item takes on the loaded configuration first, so the navigation refresh
            // that follows sees it.
            catalogItem!!.configuration = controller!!.data.configuration!!
            catalogController!!.refreshNavigation()

            // Paired with Analytics.stopScreen in onStop; the screen is tagged with the loaded
            // furniture.
            Analytics.startScreen(
                Tracking.Screen.DATASHEET,
                controller!!.data.configuration!!.furniture()
            )

            // Shows the visualize help if its preference flag is set; see displayAutomaticHelp.
            displayAutomaticHelp()

            // One list item per loaded tab view, kept in the order of data.views.
            val elements: MutableList<IFlexible<*>> = Lists.newArrayListWithCapacity(controller!!.data.views.size)
            for (tab in controller!!.data.views) {
                elements.add(adapter!!.createItem(tab))
            }
            // Spacers are added only when there is at least one section, so an empty datasheet
            // gives an empty list.
            if (elements.isNotEmpty()) {
                // With a main photo, the top spacer is a fixed margin. Without one, it is the
                // activity's top offset plus the spacer dimension; for example, an offset of 56 px
                // and a spacer of 16 px give 72 px.
                val spacingOffset = if (controller!!.data.hasMainPhoto()) {
                    resources.getDimensionPixelOffset(R.dimen.furniture_description_top_margin)
                } else {
                    ((requireActivity() as BaseActivity).topOffset() + resources.getDimensionPixelOffset(
                        R.dimen.furniture_description_items_spacer
                    ))
                }
                // Both spacers are made by the adapter and go into the same list passed to
                // updateItems; where they are shown is up to the adapter.
                elements.add(adapter!!.createTopSpacer(spacingOffset))
                elements.add(
                    adapter!!.createBottomSpacer(
                        resources.getDimensionPixelOffset(R.dimen.furniture_description_bottom_margin)
                    )
                )
            }
            val descriptionAdapter = adapter!!
            // The update is posted to the recycler's message queue instead of run inline.
            // recyclerView!! expects the adapter to be attached already, which onCreateView does
            // through setupRecycler.
            descriptionAdapter.recyclerView!!.post { descriptionAdapter.updateItems(elements) }

            // Display the main photo if there is one
            if (controller!!.data.hasMainPhoto()) {
                // The main photo is loaded with the shared glideOptions, and a 10% thumbnail
                // request shows first while the full image loads.
                topPhoto.run {
                    visibility = View.VISIBLE
                    set(
                        Glide.with(this@DatasheetFragment)
                            .load(controller!!.data.configuration!!.furniture().mainPhoto().get())
                            .apply(glideOptions)
                            .thumbnail(0.1f)
                    )
                }
            } else {
                topPhoto.run {
                    // Without a main photo the header image is removed from layout entirely
                    // (GONE), not only hidden.
                    visibility = View.GONE
                }
            }

            // Disable the clickable preview
            backgroundPhoto.visibility = View.GONE

            // Animate the first display
            if (recycler.visibility != View.VISIBLE) {
                // Runs only while the list is not yet visible, so later calls to onDatasheetReady
                // skip the animation.
                var fadeDuration = INSIDE_ANIM_CLASSIC_FADE_DURATION
                var animDelay = INSIDE_ANIM_CLASSIC_ANIM_DELAY
                // Navigation with a parent adds 100 to both delays. Without a parent the list
                // slides in after 200 and the photo fades in after 400; with one, after 300 and
                // 500. The value named fadeDuration is used as the photo's delay.
                if (catalogController!!.catalogNavigation().baseNavigation!!.parent != null) {
                    animDelay += INSIDE_ANIM_DELAY_OFFSET
                    fadeDuration += INSIDE_ANIM_DELAY_OFFSET
                }
                // These two INSTANT animations set the starting state that the delayed animations
                // below then animate from.
                ViewAnimator.of(recycler, AnimationStyle.TO_THE_BOTTOM).apply {
                    animationType = AnimationType.INSTANT
                    start()
                }
                ViewAnimator.of(topPhoto, AnimationStyle.ALPHA_OUT).apply {
                    animationType = AnimationType.INSTANT
                    start()
                }
                // The list slides in with a mild overshoot (tension 0.5) over 450.
                ViewAnimator.of(recycler, AnimationStyle.FROM_SIDE_VERTICAL).apply {
                    delay = animDelay
                    interpolator = OvershootInterpolator(OVERSHOOT_TENSION)
                    duration = INSIDE_ANIM_CLASSIC_ANIM_DURATION
                    start()
                }
                // The photo fade starts later than the list slide, so the two overlap only in
                // part.
                ViewAnimator.of(topPhoto, AnimationStyle.ALPHA_IN).apply {
                    delay = fadeDuration
                    duration = INSIDE_ANIM_CLASSIC_ANIM_DURATION
                    start()
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     *
     * Will display the automatic help if required.
     */
    override fun displayAutomaticHelp() {
        AppPreferences.run {
            // The help opens only when the preferences mark this screen's key as flagged; openHelp
            // then shows it.
            if (isScreenFlagged(requireContext(), FURNITURE_SCREEN_VISUALIZE_ID)) {
                openHelp(FURNITURE_SCREEN_VISUALIZE_ID)
            }
        }
    }

    /**
     * {@inheritDoc}
     *
     * Will close the album if it is open.
     */
    override fun onBackPressed(): Boolean {
        // A back press is consumed only while the album is shown. Even then the fragment does not
        // remove the album itself but asks the controller through requestCloseAlbum; false leaves
        // the press to the caller.
        return when (mCurrentPopUp) {
            PopUpState.ALBUM -> {
                controller!!.requestCloseAlbum()
                true
            }
            else -> false
        }
    }

    /**
     * Method used to find the various basic views used by the fragment.
     *
     * @param root The view root.
     * @return The fragment view.
     */
    override fun createViewInternal(root: View) = DatasheetFragmentView(root)

    /**
     * {@inheritDoc}
     */
    override fun autostartHelp() = false

    /**
     * {@inheritDoc}
     */
    override fun openHelp(key: Any): Boolean {
        // Only the visualize help key is handled. It returns true once the showcase is shown and
        // false for any other key.
        return if (FURNITURE_SCREEN_VISUALIZE_ID == key) {
            ShowcaseDisplayer.run {
                // No target view is given (Optional.absent); the showcase uses its own layout and
                // the furniture help sentence, and is keyed by the same id that onDestroyView
                // removes.
                show(
                    activity!!, Optional.absent(), R.layout.showcase_details_visualize,
                    R.string.sentence_help_furniture, FURNITURE_SCREEN_VISUALIZE_ID
                )
            }
            true
        } else {
            false
        }
    }

    /**
     * {@inheritDoc}
     */
    override fun refreshContent(vararg refreshables: ControllerApp.Refreshable) {
        // Only a BOOKMARKS refresh matters here, because the DETAILS row shows the bookmark state
        // on its favorite button.
        if (RefreshUtils.needsRefresh(ControllerApp.Refreshable.BOOKMARKS, refreshables = *refreshables)) {
            withViews {
                // Before the data is loaded there is no DETAILS row to update.
                if (controller!!.data.isLoaded()) {
                    for (tab in controller!!.data.views) {
                        if (tab.type == FurnitureDescTabs.DETAILS) {
                            val descriptionAdapter = adapter!!
                            // The row is found by creating a fresh item for the tab and looking up
                            // its position, so this depends on the adapter matching that item to
                            // the one already in the list. A negative position means no match, and
                            // nothing is refreshed.
                            val pos = descriptionAdapter.getGlobalPositionOf(descriptionAdapter.createItem(tab))
                            if (pos >= 0) {
                                // notifyItemChanged rebinds the row through bindViewHolder, which
                                // reads the bookmark state from BookmarkManager again.
                                recycler.adapter?.notifyItemChanged(pos)
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    override fun bindViewHolder(holder: FlexibleViewHolder, viewType: FurnitureDescriptionAdapter.FurnitureDescViews) {
        withViews {
            // Dispatches on the section type: DIVIDER returns without binding anything, and any
            // type not listed throws IllegalArgumentException.
            when (viewType.type) {
                FurnitureDescTabs.ALBUM -> {
                    // Set the adapter if needed
                    if (albumAdapter == null) {
                        // The album adapter gets an opaque rounded grey_0 background, a light
                        // divider border with no shadow, fixed-height images, center crop,
                        // ARGB_8888 bitmaps and no captions. A PhotoAddedListener given this
                        // fragment is added to its listeners.
                        albumAdapter = PhotoAdapter(this@DatasheetFragment, 0f).apply {
                            style = ViewStyler.Style()
                            style!!.apply {
                                background = ViewStyle.Background.OPAQUE
                                shape = ViewStyle.Shape.ROUNDED
                                backgroundColor = AppCompatResources.getColorStateList(context, R.color.grey_0)
                            }
                            style!!.apply {
                                shadow = false
                                bordered = true
                                borderColor = AppCompatResources.getColorStateList(context, R.color.list_divider_light)
                            }
                            // One dp border
                            style!!.borderWidth = TypedValue.applyDimension(
                                TypedValue.COMPLEX_UNIT_DIP, 1f, context.resources.displayMetrics
                            ).toInt()
                            // Each property change is followed by notifyDataSetChanged on the
                            // adapter being set up.
                            notifyDataSetChanged()
                            useFixedHeight = true
                            imageHeight = resources.getDimensionPixelOffset(
                                R.dimen.furniture_description_image_height
                            )
                            notifyDataSetChanged()
                            photoStyle = PhotoStyle.CENTER_CROP
                            notifyDataSetChanged()
                            quality = Bitmap.Config.ARGB_8888
                            notifyDataSetChanged()
                            showCaptions = false
                            notifyDataSetChanged()
                            // The listener receives this fragment.
                            listeners.add(PhotoAddedListener(this@DatasheetFragment))
                        }
                    }
                    // A recreated row has a new list, which gets the adapter too.
                    if ((holder as FurnitureDescriptionAdapter.AlbumView).recyclerView.adapter !== albumAdapter) {
                        // Runs only when the holder's inner list does not already show this
                        // adapter, so rebinding the same row does not set up the grid or add item
                        // margins a second time.
                        val grid = RecyclerHelper.grid(
                            holder.recyclerView,
                            albumAdapter!!,
                            0
                        )
                        grid.setItemsMargin(
                            resources.getDimensionPixelOffset(R.dimen.furniture_description_inside_padding)
                        )
                    }

                    // Set the photos
                    val elements = ArrayList<IFlexible<*>>()
                    // Each album photo becomes one item that carries its index in albumPhotos
                    // along with the photo.
                    controller!!.data.configuration!!.furniture().albumPhotos().let {
                        for (position in 0 until it.size) {
                            elements.add(
                                albumAdapter!!.createItem(
                                    position,
                                    it[position]
                                )
                            )
                        }
                    }

                    // Actually update them
                    val photoAdapter = albumAdapter!!
                    // Posted to the inner list's queue, as the main list's update is in
                    // onDatasheetReady.
                    photoAdapter.recyclerView!!.post { photoAdapter.updateItems(elements) }
                }
                FurnitureDescTabs.DETAILS -> {
                    (holder as FurnitureDescriptionAdapter.DetailsView).run {
                        // These locals capture non-null values once; the button lambdas below
                        // capture them, not the fields.
                        val dataProvider = this@DatasheetFragment.controller!!
                        val catalogController = this@DatasheetFragment.catalogController!!

                        val configuration = dataProvider.data.configuration!!
                        val currentFurniture = configuration.furniture()

                        name.text = currentFurniture.name()
                        // Prices
                        val totalPriceAsString = configuration.prices().totalAsString()
                        // Ecotax is looked up only when a total price exists, so a missing price
                        // hides both values. For example, a price with no ecotax shows the price
                        // row and hides the ecotax row.
                        val totalEcotaxAsString =
                            if (totalPriceAsString != null) configuration.prices().totalEcotaxAsString() else null
                        val priceVisibility = if (totalPriceAsString == null) View.GONE else View.VISIBLE
                        val ecotaxVisibility = if (totalEcotaxAsString == null) View.GONE else View.VISIBLE
                        priceTitle.visibility = priceVisibility
                        price.visibility = priceVisibility
                        price.text = totalPriceAsString
                        ecotax.visibility = ecotaxVisibility
                        ecotax.text = totalEcotaxAsString
                        // Action Buttons
                        val bookmarkButtonsNumber =
                            if (context.resources.getBoolean(R.bool.enable_bookmarks)) 1 else 0
                        val addToBasket =
                            if (!resources.getBoolean(R.bool.hide_datasheet_cart_button) && currentFurniture.canBeAddedToCart && Settings.instance.cart().isEnabled()) 1 else 0
                        val dataProviderState = dataProvider.mode
                        // Display needs displayable furniture and a controller mode other than the
                        // two datasheet-in-visualization modes.
                        val displayable = if (currentFurniture.isDisplayable && (dataProviderState != ControllerBase.CatalogVisualization.DATASHEET_IN_VISUALIZATION && dataProviderState != ControllerBase.CatalogVisualization.DATASHEET_REPLACEMENT_IN_VISUALIZATION)) 1 else 0
                        val website = if (currentFurniture.hasUrl()) 1 else 0
                        val actionsCount = bookmarkButtonsNumber + addToBasket + displayable + website
                        // At most four actions exist. Up to three use 3 columns; four use 4
                        // columns in landscape or on tablets, and 2 otherwise.
                        val spanCount = when {
                            actionsCount <= 3 -> 3
                            isLandscape || isTablet -> 4
                            else -> 2
                        }
                        // Both rows are emptied on every bind, since a recycled holder still holds
                        // the buttons from its last bind.
                        actions.removeAllViews()
                        moreActions.removeAllViews()
                        actions.weightSum = spanCount.toFloat()
                        // moreActions is shown only when the actions exceed the span. By the rule
                        // above, that happens only with all four actions on a phone in portrait,
                        // where the span is 2.
                        if (actionsCount <= spanCount) {
                            moreActions.visibility = View.GONE
                        } else {
                            moreActions.visibility = View.VISIBLE
                            moreActions.weightSum = spanCount.toFloat()
                        }
                        val inflater = LayoutInflater.from(context)
                        // Pre-incremented, so the first button gets index 1. getContainer picks
                        // each button's container from the span and this index, in the order
                        // bookmark, display, cart, website.
                        var buttonIndex = 0

                        // Bookmark button
                        if (bookmarkButtonsNumber != 0) {
                            getContainer(this, spanCount, ++buttonIndex).also { parent ->
                                val favorite = ActionButton.create(
                                    inflater, parent, AppHelpers.text(this@withViews, R.string.favorite),
                                    R.drawable.ic_star_selector,
                                    { catalogController.longClickFurniture(currentFurniture, 0) },
                                    true
                                )
                                // The star reflects BookmarkManager at bind time; refreshContent
                                // triggers a rebind when bookmarks change.
                                favorite.bookmark!!.setBookmarked(
                                    BookmarkManager.getInstance().isBookmarked(currentFurniture.id())
                                )
                                parent.addView(favorite.root)
                            }
                        }
                        // Display button
                        if (displayable != 0) {
                            // The label reads "see at home" when the catalog's 3D mode is AR, and
                            // "display in 3D" otherwise.
                            val label = if (Mode3dHelper.modeOf(currentFurniture.catalog()) == Mode3d.AR) {
                                R.string.see_at_home
                            } else {
                                R.string.display_in_3d
                            }
                            getContainer(this, spanCount, ++buttonIndex).also { parent ->
                                val button = ActionButton.create(
                                    inflater, parent, AppHelpers.text(this@withViews, label),
                                    R.drawable.ic_visualization,
                                    { catalogController.visualize(configuration, true) }
                                )
                                parent.addView(button.root)
                            }
                        }
                        // Add to cart button
                        if (addToBasket != 0) {
                            getContainer(this, spanCount, ++buttonIndex).also { parent ->
                                val button = ActionButton.create(
                                    inflater, parent, AppHelpers.text(this@withViews, R.string.add_to_cart),
                                    R.drawable.ic_cart,
                                    { catalogController.addToCart(currentFurniture, true) }
                                )
                                parent.addView(button.root)
                            }
                        }
                        // Online button
                        if (currentFurniture.hasUrl()) {
                            getContainer(this, spanCount, ++buttonIndex).also { parent ->
                                val websiteButton = ActionButton.create(
                                    inflater, parent, AppHelpers.text(this@withViews, R.string.see_on_website),
                                    R.drawable.ic_website_product,
                                    { catalogController.openFurnitureWebPage(currentFurniture) }
                                )
                                // Only the website button's icon is restyled, as an oval with the
                                // neutral themable background.
                                ViewStyler.style(
                                    websiteButton.icon!!,
                                    ViewStyle.Background.THEMABLE_NEUTRAL,
                                    ViewStyle.Shape.OVAL
                                )
                                parent.addView(websiteButton.root)
                            }
                        }
                    }
                }
                FurnitureDescTabs.DETAILS_MORE -> {
                    (holder as FurnitureDescriptionAdapter.DetailsMoreInfoView).run {
                        val current = activity!!
                        val dataProvider = this@DatasheetFragment.controller!!

                        // Clear previous data
                        for (i in moreinfoContainer.childCount - 1 downTo 0) {
                            mViewPool.releaseView(moreinfoContainer.getChildAt(i))
                        }
                        moreinfoContainer.removeAllViews()
                        for (i in moreinfoContainer2.childCount - 1 downTo 0) {
                            mViewPool.releaseView(moreinfoContainer2.getChildAt(i))
                        }
                        moreinfoContainer2.removeAllViews()

                        val furniture = dataProvider.data.configuration!!.furniture()

                        // The symbols font is the catalog's font resolved to a local file. If the
                        // catalog has none, the file cannot be resolved, or an IOException is
                        // thrown, it is null and passed to setFont as such.
                        val symbolsFont = try {
                            furniture.catalog().symbolsFont().orNull()?.let {
                                DocumentUrls.file(it, true).orNull()
                            }
                        } catch (e: IOException) {
                            null
                        }
                        // Put all the data in the incomplete fields layout
                        var index = 1
                        // Half the detail count, rounded up; for example, 7 details give 4.
                        // getTwoColumnContainer gets this number and each field's 1-based index to
                        // choose the container the field goes in.
                        val numberOfDetailsIncompleteField =
                            ceil(furniture.detailsCount() / 2.0).toInt()
                        furniture.reference().let { reference ->
                            if (reference.isNotEmpty()) {
                                val parent = getTwoColumnContainer(
                                    this, isTablet, numberOfDetailsIncompleteField, index++
                                )
                                addDetailWithResIcon(
                                    parent, AppHelpers.asShown(AppHelpers.text(current, R.string.reference)), R.drawable.ic_reference,
                                    furniture.reference(), false
                                )
                            }
                        }
                        furniture.let {
                            // Fixed fields follow this order: X, Z, Y, diameter, volume, weight,
                            // max load, symbols, size, colors, materials and parcel count. The
                            // dimension labels come from the catalog; the other labels are string
                            // resources.
                            if (it.hasX()) {
                                val parent = getTwoColumnContainer(
                                    this, isTablet, numberOfDetailsIncompleteField, index++
                                )
                                addDetailWithResIcon(
                                    parent, AppHelpers.asShown(it.catalog().xDimensionName()),
                                    R.drawable.ic_dimen_x, it.getXAsString(true), true
                                )
                            }
                        }
                        furniture.let {
                            if (it.hasZ()) {
                                val parent = getTwoColumnContainer(
                                    this, isTablet, numberOfDetailsIncompleteField, index++
                                )
                                addDetailWithResIcon(
                                    parent, AppHelpers.asShown(it.catalog().zDimensionName()),
                                    R.drawable.ic_dimen_z, it.getZAsString(true), true
                                )
                            }
                        }
                        furniture.let {
                            if (it.hasY()) {
                                val parent = getTwoColumnContainer(
                                    this, isTablet, numberOfDetailsIncompleteField, index++
                                )
                                addDetailWithResIcon(
                                    parent, AppHelpers.asShown(it.catalog().yDimensionName()),
                                    R.drawable.ic_dimen_y, it.getYAsString(true), true
                                )
                            }
                        }
                        furniture.let {
                            if (it.hasDiameter()) {
                                val parent = getTwoColumnContainer(
                                    this, isTablet, numberOfDetailsIncompleteField, index++
                                )
                                addDetailWithResIcon(
                                    parent, AppHelpers.asShown(AppHelpers.text(current, R.string.diameter)),
                                    R.drawable.ic_diameter, it.diameterAsString(true), true
                                )
                            }
                        }
                        furniture.let {
                            if (it.hasVolume()) {
                                val parent = getTwoColumnContainer(
                                    this, isTablet, numberOfDetailsIncompleteField, index++
                                )
                                addDetailWithResIcon(
                                    parent, AppHelpers.asShown(AppHelpers.text(current, R.string.volume)),
                                    R.drawable.ic_volume, it.volumeAsString(true), true
                                )
                            }
                        }
                        furniture.let {
                            if (it.hasWeight()) {
                                val parent = getTwoColumnContainer(
                                    this, isTablet, numberOfDetailsIncompleteField, index++
                                )
                                addDetailWithResIcon(
                                    parent, AppHelpers.asShown(AppHelpers.text(current, R.string.weight)),
                                    R.drawable.ic_weight, it.weightAsStringWithUnit(),
                                    true
                                )
                            }
                        }
                        furniture.let {
                            if (it.hasMaxLoad()) {
                                val parent = getTwoColumnContainer(
                                    this, isTablet, numberOfDetailsIncompleteField, index++
                                )
                                addDetailWithResIcon(
                                    parent, AppHelpers.asShown(AppHelpers.text(current, R.string.max_load)),
                                    R.drawable.ic_max_load, it.maxLoadAsString(true), true
                                )
                            }
                        }
                        furniture.let {
                            if (it.hasSymbols()) {
                                val parent = getTwoColumnContainer(
                                    this, isTablet, numberOfDetailsIncompleteField, index++
                                )
                                val label = AppHelpers.asShown(AppHelpers.text(current, R.string.symbols))
                                val symbols = it.symbols()
                                // Symbols use the SYMBOLS holder type, and the value is drawn in
                                // the catalog's symbols font.
                                val item = mViewPool.getHolder(
                                    parent, DatasheetFragmentView.MoreInfoViewPool.DetailsType.SYMBOLS
                                )
                                item.label.text = label
                                item.value.text = symbols.orNull()
                                item.value.setFont(symbolsFont)
                                parent.addView(item.itemView)
                            }
                        }
                        furniture.let {
                            if (it.hasSize()) {
                                val parent = getTwoColumnContainer(
                                    this, isTablet, numberOfDetailsIncompleteField, index++
                                )
                                addDetailWithFont(parent, AppHelpers.asShown(AppHelpers.text(current, R.string.size)), it.size(), false)
                            }
                        }
                        furniture.let {
                            if (it.hasColors()) {
                                val parent = getTwoColumnContainer(
                                    this, isTablet, numberOfDetailsIncompleteField, index++
                                )
                                addDetailWithFont(parent, AppHelpers.asShown(AppHelpers.text(current, R.string.colors)), it.colors(), false)
                            }
                        }
                        furniture.let {
                            if (it.hasMaterials()) {
                                val parent = getTwoColumnContainer(
                                    this, isTablet, numberOfDetailsIncompleteField, index++
                                )
                                addDetailWithFont(
                                    parent, AppHelpers.asShown(AppHelpers.text(current, R.string.materials)), it.materials(), false
                                )
                            }
                        }
                        furniture.let {
                            if (it.hasParcelCount()) {
                                val parent = getTwoColumnContainer(
                                    this, isTablet, numberOfDetailsIncompleteField, index++
                                )
                                // The parcel count is wrapped in an Optional string so it fits
                                // addDetailWithFont, and true is passed as that call's last
                                // argument, as for the numeric dimension rows.
                                addDetailWithFont(
                                    parent, AppHelpers.asShown(AppHelpers.text(current, R.string.parcel_count)),
                                    Optional.of(it.parcelCount().toString()),
                                    true
                                )
                            }
                        }
                        val fields = furniture.dynamicFields()
                        // Dynamic fields are sorted by DynamicFieldSorter and come after all fixed
                        // fields, continuing the same index.
                        DynamicFieldSorter.sort(fields)
                        for (field in fields) {
                            val parent = getTwoColumnContainer(
                                this, isTablet, numberOfDetailsIncompleteField, index++
                            )
                            val fieldName = field.name()
                            val fieldIcon = field.icon().orNull()
                            val fieldValue = field.valueAsString()
                            val numeric = field.isNumeric
                            val item = mViewPool.getHolder(
                                parent, DatasheetFragmentView.MoreInfoViewPool.DetailsType.TEXT_ICON
                            )
                            // A dynamic field's icon is text drawn in the symbols font; it is
                            // hidden when the field has none.
                            if (fieldIcon != null) {
                                item.icon.setFont(symbolsFont)
                                item.icon.text = fieldIcon
                                item.icon.visibility = View.VISIBLE
                            } else {
                                item.icon.visibility = View.GONE
                            }
                            item.label.text = fieldName
                            // The value's font is given by the font_numeric string for numeric
                            // fields and by font_general for the rest.
                            item.value.setFont(
                                AppHelpers.text(
                                    this@withViews,
                                    if (numeric) R.string.font_numeric else R.string.font_general
                                )
                            )
                            item.value.text = fieldValue
                            parent.addView(item.itemView)
                        }
                        // Show or hide the second column
                        if (isTablet) {
                            moreinfoContainer2.visibility = View.VISIBLE
                            separator.visibility = View.VISIBLE
                        } else {
                            moreinfoContainer2.visibility = View.GONE
                            separator.visibility = View.GONE
                        }
                    }
                }
                FurnitureDescTabs.FULL_DESC -> {
                    (holder as FurnitureDescriptionAdapter.FullDescView).run {
                        val dataProvider = this@DatasheetFragment.controller!!

                        val currentDatasheetContent = dataProvider.data.configuration!!

                        val furniture = currentDatasheetContent.furniture()

                        // The collection block needs both a collection on the configuration and
                        // the enable_datasheet_collection resource; otherwise both its texts are
                        // hidden.
                        if (currentDatasheetContent.hasCollection() && resources.getBoolean(R.bool.enable_datasheet_collection)) {
                            val collection = currentDatasheetContent.collection().get()
                            if (collection.name().isNotEmpty()) {
                                // Builds "<b>label :</b> name". The label is the catalog's
                                // collection item name, then its search name if that is empty,
                                // then the generic collection string if the result is still empty
                                // or the catalog is null. For example, label "Range" and
                                // collection "Oak" give "<b>Range :</b> Oak".
                                StringBuilder(40).apply {
                                    append("<b>")
                                    val collectionDisplayName =
                                        if (furniture.catalog() != null) {
                                            furniture.catalog()
                                                .searchConfiguration().collectionItem.name()
                                                .let { name ->
                                                    name.ifEmpty {
                                                        furniture.catalog()
                                                            .searchConfiguration()
                                                            .collectionItem
                                                            .searchName(false)
                                                    }
                                                }
                                        } else {
                                            ""
                                        }
                                    if (collectionDisplayName.isEmpty()) {
                                        append(AppHelpers.text(this@withViews, R.string.collection))
                                    } else {
                                        append(collectionDisplayName)
                                    }
                                    append(" :</b> ").append(collection.name())
                                }.toString().also {
                                    // Legacy HTML mode renders the bold label, and the text view
                                    // becomes visible only once it has text.
                                    collectionText.text = Html.fromHtml(it, Html.FROM_HTML_MODE_LEGACY)
                                    collectionText.visibility = View.VISIBLE
                                }
                            } else {
                                collectionText.visibility = View.GONE
                            }
                            // Technical information is shown only when present, independently of
                            // whether the collection name is shown.
                            if (collection.technicalInformation().isPresent) {
                                technicalText.text = collection.technicalInformation().get()
                                technicalText.visibility = View.VISIBLE
                            } else {
                                technicalText.visibility = View.GONE
                            }
                        } else {
                            collectionText.visibility = View.GONE
                            technicalText.visibility = View.GONE
                        }
                        // Fill the description
                        if (furniture.description().isPresent) {
                            descriptionText.text = furniture.description().get()
                            descriptionText.visibility = View.VISIBLE
                        } else {
                            descriptionText.visibility = View.GONE
                        }
                    }
                }
                // A divider needs no binding, so the block returns at once.
                FurnitureDescTabs.DIVIDER -> return@withViews
                else -> throw IllegalArgumentException("Unsupported view type : " + viewType.type)
            }
        }
    }

    /**
     * The available pop up states.
     */
    private enum class PopUpState {
        /**
         * The default state, in which no album fragment is shown.
         */
        HIDDEN,
        /**
         * The album child fragment fills the description container.
         */
        ALBUM
    }

    /**
     * The keys here link newInstance, onAttach, the saved state, the album fragment tag and the
     * help id; the numbers tune the first-display animation.
     */
    companion object {
        /**
         * The key for the bundle argument containing the data about the catalog item
         * that will be displayed in the datasheet.
         */
        private const val DATASHEET_CATALOG_ITEM_KEY = "DATASHEET_CATALOG_ITEM_KEY"

        /**
         * Key for the inner bundle argument containing the various arguments :
         * - The catalog item
         */
        private const val DATASHEET_INNER_BUNDLE_KEY = "DATASHEET_INNER_BUNDLE_KEY"

        /**
         * The constant used to identify the current popup state of the fragment.
         */
        private const val FURNITURE_DESC_FRAGMENT_POPUP_STATE
                = "FurnitureDescriptionFragmentPopUpState"

        /**
         * The identifier for the fragment containing the full album in the manager.
         */
        private const val FURNITURE_DESC_ALBUM_FRAGMENT_TAG = "FurnitureAlbumFragmentTag"

        /**
         * The key of the help about the visualization from the datasheet.
         */
        private const val FURNITURE_SCREEN_VISUALIZE_ID = "FURNITURE_SCREEN_VISUALIZE_ID"

        // Those values are used for the classic animation
        /**
         * The offset added to the delays of the first display animation.
         */
        private const val INSIDE_ANIM_DELAY_OFFSET = 100

        /**
         * The classic animation duration.
         */
        private const val INSIDE_ANIM_CLASSIC_ANIM_DURATION = 450L

        /**
         * The delay of the first animation. For the text or the image.
         */
        private const val INSIDE_ANIM_CLASSIC_ANIM_DELAY = 200

        /**
         * The fade time for the image at the end of classic animation
         */
        private const val INSIDE_ANIM_CLASSIC_FADE_DURATION = 400

        /**
         * The tension used in the [OvershootInterpolator] of the animation.
         */
        private const val OVERSHOOT_TENSION = 0.5f

        /**
         * Shared by every instance: fit-center loading, a no-photo placeholder, and requests
         * scaled down by LOW_HEAP_MULT.
         */
        private val glideOptions: RequestOptions = AppHelpers.glideOptions(PhotoStyle.FIT_CENTER)
            .placeholder(R.drawable.placeholder_no_photo)
            .sizeMultiplier(ResourcesUtils.LOW_HEAP_MULT)

        /**
         * Creates a new instance of the [DatasheetFragment] class.
         *
         * @param catalogItem        The catalog item that will be displayed in the datasheet.
         * @param targetedController The mode of the targeted controller.
         *
         * @return The new fragment.
         */
        fun newInstance(catalogItem: CatalogItem, targetedController: ControllerBase.CatalogVisualization): DatasheetFragment {
            return DatasheetFragment().apply {
                // The outer bundle carries the display mode and target controller through
                // fillArguments, using the same drawer test as onAttach.
                arguments = Bundle().apply {
                    BaseFragment.fillArguments(
                        this,
                        if (targetedController.isInDrawer()) BaseFragment.DisplayMode.DRAWER else BaseFragment.DisplayMode.NORMAL,
                        targetedController
                    )
                    // The catalog item goes into a nested bundle under the keys that onAttach
                    // reads, so it must be Serializable to survive the argument round trip.
                    putBundle(
                        DATASHEET_INNER_BUNDLE_KEY,
                        Bundle().apply {
                            putSerializable(
                                DATASHEET_CATALOG_ITEM_KEY,
                                catalogItem
                            )
                        }
                    )
                }
            }
        }
    }
}
