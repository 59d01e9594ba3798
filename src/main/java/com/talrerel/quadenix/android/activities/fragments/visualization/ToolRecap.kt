/*
 * Shows a recap of the project's configurations, either as a list or as the details of one
 * configuration, along with a total price and a row of action buttons that depends on the target
 * controller. onAttach looks up the recap and sender controllers, and onCreate rebuilds the recap
 * controller's configuration map and display mode from the shared project state. onCreateView then
 * sets up the title and buttons. Later, controller notifications reach requestViewUpdate,
 * requestTotalPriceUpdate and selectionStateChanged, which swap the child detail fragment, fade
 * views in or out and enable buttons. Most methods dereference recap with !!, so they assume a
 * call between onAttach and onDetach.
 */
package com.talrerel.quadenix.android.activities.fragments.visualization

import android.content.Context
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.FragmentTransaction
import com.google.android.gms.internal.measurement.AppHelpers
import com.google.common.base.Optional
import com.google.common.collect.Lists
import com.talrerel.quadenix.android.activities.controllers.RecapControllerImpl
import com.talrerel.quadenix.android.app.controllers.sender.SenderControllerImpl
import com.talrerel.quadenix.android.activities.fragments.BaseFragment
import com.talrerel.quadenix.android.interfaces.controllers.ControllerBase.CatalogVisualization
import com.talrerel.quadenix.android.interfaces.controllers.RecapController
import com.talrerel.quadenix.android.interfaces.controllers.RecapListener
import com.talrerel.quadenix.android.interfaces.controllers.SenderController
import com.talrerel.quadenix.android.optimumambiance.R
import app.glide.request.AnimationStyle as AnimationType
import com.talrerel.quadenix.android.util.ColorHelper
import com.talrerel.quadenix.android.util.DirectSenderConfig
import com.talrerel.quadenix.android.util.SenderLabels
import app.glide.request.ViewAnimator
import com.talrerel.quadenix.android.util.ViewHelper
import com.talrerel.quadenix.android.util.ViewStyler
import com.talrerel.quadenix.android.util.ui.ViewStyle
import com.talrerel.quadenix.android.util.views.FragmentViewContent
import com.talrerel.quadenix.android.util.views.TalrerelButton
import app.analytics.AppHolder
import com.talrerel.quadenix.core.controller.application.ControllerApp
import app.controller.configurator.AppComponent
import com.talrerel.quadenix.core.controller.main.sending.SenderType
import com.talrerel.quadenix.core.model.objects.runtime.Configuration
import com.talrerel.quadenix.core.model.objects.runtime.price.ConfigurationPrices

class ToolRecap : BaseFragment<ToolRecap.RecapView>(), RecapListener {

    /* Controller. */
    private var recap: RecapController? = null
    /**
     * Set in onAttach and cleared in onDetach. It is returned by linkedSender.
     */
    private var sender: SenderController? = null

    /**
     * Set in onCreateView when the target controller adds at least one button. requestViewUpdate
     * reads it to decide whether the dividers around the button row stay visible.
     */
    private var hasButtonsOnList = false

    /**
     * True while the recap container holds no child fragment. requestViewUpdate uses this to skip
     * the fade transition for the first fragment change.
     */
    private val isFirstLoad: Boolean
        get() = childFragmentManager.findFragmentById(R.id.fragment_recap_container) == null

    /* Lifecycle. */

    override fun selectionStateChanged(globalSelectionChanged: Boolean) {
        // Only a change of the global selection can change which buttons are enabled, so local
        // selection changes are ignored here.
        withViews {
            if (globalSelectionChanged) {
                refreshFinishButtonState()
            }
        }
    }

    /**
     * Runs before onCreate, which dereferences recap with !!. The controller is therefore resolved
     * here, from targetController(), and this fragment registers as its listener.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        (AppHolder.state() as AppComponent).addRefreshListener(this)
        recap = controllers().get(targetController()!!) as RecapController
        val controller = recap!! as RecapControllerImpl
        controller.listeners.add(this)
        // The initialized flag means setMode runs once per controller, not once per attach. A
        // second fragment attached to the same controller keeps the mode already set.
        if (!controller.initialized) {
            controller.setMode(BaseFragment.DisplayMode.NORMAL)
            controller.initialized = true
        }
        // The sender always comes from SENDER_IN_ACTIVITY, whatever the target controller, and it
        // takes this fragment's display mode.
        sender = controllers().get(CatalogVisualization.SENDER_IN_ACTIVITY) as SenderController
        (sender!! as SenderControllerImpl).setMode(displayMode())
    }

    /**
     * Undoes onAttach: it unregisters both listeners before the references are nulled. After this,
     * onBackPressed returns false because recap is null.
     */
    override fun onDetach() {
        (AppHolder.state() as AppComponent).removeRefreshListener(this)
        (recap!! as RecapControllerImpl).listeners.remove(this)
        recap = null
        sender = null
        super.onDetach()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Each creation clears the controller's configurations and rebuilds them from the current
        // project state, so entries from an earlier fragment do not carry over.
        val controller = recap!! as RecapControllerImpl
        val originalState = (AppHolder.state() as AppComponent).configuratorState.projectState
        controller.configurations.clear()
        controller.state = originalState.copy()
        val selectedIds = controller.state!!.selectedIds()
        // Without any explicit selection, every configuration is selected.
        val selectAll = selectedIds.isEmpty()
        for (configuration in controller.state!!.project.basicConfigurations()) {
            // For example, with configurations A and B and selected ids {A}, A maps to true and B
            // to false. With no selected ids, both map to true.
            controller.configurations[configuration] = selectAll || selectedIds.contains(configuration.instanceId())
        }
        // Zero configurations give EMPTY, exactly one gives DETAILS_SINGLE, and two or more give
        // LIST.
        controller.displayMode = RecapController.DisplayMode.EMPTY
        if (controller.configurations.size > 1) {
            controller.displayMode = RecapController.DisplayMode.LIST
        }
        if (controller.configurations.size == 1) {
            controller.displayMode = RecapController.DisplayMode.DETAILS_SINGLE
        }
        // When the mode shows one configuration rather than a list, the first key of the map
        // becomes the selected configuration. Under DETAILS_SINGLE this is the only one.
        controller.selectedConfiguration =
            if (!controller.displayMode.displayList() && controller.displayMode.hasContent())
                Optional.of(controller.configurations.keys.iterator().next())
            else
                Optional.absent()
        // Notifies the registered listeners, this fragment included, of the rebuilt state.
        controller.notifyChanged()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_recap, container, false)
        // RECAP_PROJECT keeps the inflated width. Other types fill the parent on small screens and
        // otherwise use a fixed width.
        if (targetController() != CatalogVisualization.RECAP_PROJECT) {
            // Below a smallest width of 600dp the recap fills its parent; otherwise it takes
            // visualization_recap_width.
            rootView.layoutParams.width =
                if (resources.configuration.smallestScreenWidthDp < 600) ViewGroup.LayoutParams.MATCH_PARENT else resources.getDimensionPixelOffset(R.dimen.visualization_recap_width)
        }
        bindViewContent(rootView, savedInstanceState)
        withViews {
            if (targetController() == CatalogVisualization.RECAP_PROJECT) {
                titleView.setTitle(null, false)
                titleView.setVisible(false, false)
            } else {
                titleView.setTitle(AppHelpers.text(this, R.string.selection), false)
                titleView.setVisible(!isTablet, false)
            }

            // Each branch calls initButton for the buttons it shows and returns how many it added.
            // That count drives hasButtonsOnList and the weight sum of the button row.
            val buttonCount = when (targetController()) {
                CatalogVisualization.RECAP_CART -> {
                    initButton(RecapButtons.ADD_TO_CART)
                    initButton(RecapButtons.OPEN_CART)
                    2
                }
                CatalogVisualization.RECAP_ONLY, CatalogVisualization.RECAP_PROJECT -> 0
                CatalogVisualization.RECAP_SEND -> {
                    var count = 0
                    // The send buttons depend on which senders are configured. For example, a main
                    // sender plus LINK style, with no secondary sender, gives a count of 2
                    // (firstButton and thirdButton).
                    if (DirectSenderConfig.mainSender(context) != null) {
                        initButton(RecapButtons.DIRECT_SEND_MAIN)
                        count = 1
                    }
                    if (DirectSenderConfig.secondarySender(context) != null) {
                        count++
                        initButton(RecapButtons.DIRECT_SEND_SECONDARY)
                    }
                    // The direct sender style is read once from the resources, then cached.
                    var style = DirectSenderConfig.style
                    if (style == null) {
                        val value = TypedValue()
                        // Resolves the style resource to its target id. An id that is not one of
                        // the three known styles falls back to DISABLED.
                        context.resources.getValue(R.id.direct_sender_style_value, value, true)
                        style = when (value.resourceId) {
                            R.id.direct_sender_style_disabled -> DirectSenderConfig.Style.DISABLED
                            R.id.direct_sender_style_enabled -> DirectSenderConfig.Style.ENABLED
                            R.id.direct_sender_style_link -> DirectSenderConfig.Style.LINK
                            else -> DirectSenderConfig.Style.DISABLED
                        }
                    }
                    // Stored back into the shared DirectSenderConfig.style, so later views skip
                    // the resource lookup.
                    DirectSenderConfig.style = style
                    if (style == DirectSenderConfig.Style.LINK) {
                        count++
                        initButton(RecapButtons.OPEN_LINK)
                    }
                    count
                }
                else -> throw IllegalArgumentException("Unsuported controller : ${targetController()?.name}")
            }
            hasButtonsOnList = buttonCount > 0

            // The weight sum equals the number of buttons that initButton made visible.
            buttonsCart.weightSum = buttonCount.toFloat()
            buttonBack.setOnClickListener { onBackPressed() }
            rootView.setBackgroundColor(
                ColorHelper.getColor(context, if (!isTablet) R.color.background_darker else R.color.background_transparent))

            // Both updates run once the buttons exist, so that refreshFinishButtonState inside
            // requestViewUpdate can reach them through recapButtons.
            requestViewUpdate()
            requestTotalPriceUpdate()
        }

        return rootView
    }

    /* Requests. */

    override fun requestTotalPriceUpdate() {
        val displayMode = (recap!! as RecapControllerImpl).displayMode
        var hasPrice = false

        // The price block shows if any configuration in the selection has furniture and displays a
        // price, whether or not its selected flag is set.
        for ((configuration, _) in (recap!! as RecapControllerImpl).selection()) {
            if (configuration.hasFurniture() && configuration.displayPrice()) {
                hasPrice = true
                break
            }
        }

        withViews {
            totalPriceContainer.visibility = if (hasPrice) View.VISIBLE else View.GONE

            if (hasPrice) {
                val price: String?
                val ecotax: String?
                if (displayMode.hasContent()) {
                    if (displayMode.displayList()) {
                        // In list mode, the total covers only the configurations whose flag is
                        // true. If nothing is selected, price stays null and the label shows "-".
                        if ((recap!! as RecapControllerImpl).hasSelection()) {
                            val selectedConfigurations = ArrayList<Configuration>()
                            for ((configuration, selected) in (recap!! as RecapControllerImpl).selection()) {
                                if (selected) selectedConfigurations.add(configuration)
                            }
                            val prices = ConfigurationPrices.totalPriceAndEcotaxAsString(selectedConfigurations)
                            price = prices.first
                            ecotax = prices.second
                        } else {
                            price = null
                            ecotax = null
                        }
                    } else {
                        // In single mode, the total comes from selectedConfiguration, which
                        // onCreate or the controller fills whenever the mode has content without a
                        // list.
                        val configuration = (recap!! as RecapControllerImpl).selectedConfiguration.get()
                        if (configuration.displayPrice()) {
                            // A price that cannot be formatted shows as "-", and an ecotax that
                            // cannot be formatted shows as an empty string.
                            price = configuration.prices().totalAsString() ?: "-"
                            ecotax = configuration.prices().totalEcotaxAsString() ?: ""
                        } else {
                            price = null
                            ecotax = null
                        }
                    }
                } else {
                    price = null
                    ecotax = null
                }

                // The price always gets a value, falling back to "-". The ecotax may still be
                // null.
                ViewHelper.setTextOrHide(totalPrice, price ?: "-")
                ViewHelper.setTextOrHide(totalEcotax, ecotax)
                ViewHelper.setTextOrHide(totalPriceLabel, AppHelpers.asShown(getString(R.string.total)))
            }
        }
    }

    override fun requestViewUpdate() {
        withViews {
            // Read before any transaction below changes the container, so the value reflects the
            // state before this update.
            val firstLoad = isFirstLoad
            val displayMode = (recap!! as RecapControllerImpl).displayMode
            refreshFinishButtonState()
            // The dividers fade out only when neither the back button nor any action button can
            // show. For example, RECAP_ONLY in LIST mode has no buttons and no back button, so the
            // dividers hide.
            val dividerAnimation =
                if (!displayMode.displayBackButton() && !hasButtonsOnList) AnimationType.ALPHA_OUT else AnimationType.ALPHA_IN

            ViewAnimator.of(aboveButtonsDivider, dividerAnimation).start()
            ViewAnimator.of(belowButtonsDivider, dividerAnimation).start()
            // The back button and the action button row are mutually exclusive. Whenever the mode
            // shows a back button, the action buttons fade out.
            ViewAnimator.of(buttonBack,
                if (displayMode.displayBackButton()) AnimationType.ALPHA_IN else AnimationType.ALPHA_OUT).start()
            ViewAnimator.of(buttonsCart,
                if (displayMode.displayBackButton()) AnimationType.ALPHA_OUT else AnimationType.ALPHA_IN).start()

            if (displayMode.hasContent()) {
                ViewAnimator.of(emptyView, AnimationType.ALPHA_OUT).start()

                if (displayMode.displayList()) {
                    // The list mode shows no child fragment, so any detail fragment in the
                    // container is removed.
                    updateChildFragments {
                        childFragmentManager.findFragmentById(R.id.fragment_recap_container)?.let { remove(it) }
                        if (!firstLoad) setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                    }
                } else {
                    updateChildFragments {
                        // Each update in a details mode puts a fresh ConfigurationRecap in the
                        // container, even if one is already there.
                        replace(R.id.fragment_recap_container, ConfigurationRecap())
                        if (!firstLoad) setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                    }
                }
            } else {
                // In an empty mode, any child fragment is removed and the empty view fades in
                // instead.
                val fragment = childFragmentManager.findFragmentById(R.id.fragment_recap_container)
                if (fragment != null) {
                    updateChildFragments {
                        remove(fragment)
                        if (!firstLoad) setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                    }
                }

                ViewAnimator.of(emptyView, AnimationType.ALPHA_IN).start()
            }
        }
    }

    private fun refreshFinishButtonState() {
        withViews {
            val controller = recap!! as RecapControllerImpl
            // The buttons are disabled when nothing is selected. For RECAP_SEND whose main sender
            // is FURNITURE_LINK, they are enabled only if the project state has linkable
            // furniture. Every other case enables them.
            val enabled = if (!controller.hasSelection()) {
                false
            } else if (controller.controllerType == CatalogVisualization.RECAP_SEND) {
                val mainSender = DirectSenderConfig.mainSender(controller.context())
                if (mainSender == SenderType.FURNITURE_LINK) {
                    controller.state!!.hasLinkableFurniture()
                } else {
                    true
                }
            } else {
                true
            }
            // OPEN_CART and OPEN_LINK are left out, so they stay usable with an empty selection.
            // Buttons that were never initialized are missing from recapButtons and are skipped by
            // the safe call.
            for (recapButton in Lists.newArrayList(
                    RecapButtons.ADD_TO_CART, RecapButtons.DIRECT_SEND_MAIN, RecapButtons.DIRECT_SEND_SECONDARY)) {
                recapButtons[recapButton]?.isEnabled = enabled
            }
        }
    }

    /* Content. */

    override fun onBackPressed(): Boolean {
        // Copied into a local so that the null check covers a detached fragment. The caller sees
        // false and handles back itself.
        val recap = this.recap
        if (recap != null && (recap as RecapControllerImpl).displayMode.displayBackButton()) {
            // Leaving the details returns to the list with no configuration selected. The
            // notification then drives requestViewUpdate and the price update.
            recap.displayMode = RecapController.DisplayMode.LIST
            recap.selectedConfiguration = Optional.absent()
            recap.notifyChanged()
            return true
        }
        return false
    }

    /**
     * After the base refresh, the total price is recomputed, because refreshed configurations may
     * carry new prices.
     */
    override fun refreshContent(vararg refreshables: ControllerApp.Refreshable) {
        super.refreshContent(*refreshables)
        requestTotalPriceUpdate()
    }

    /* Recapping. */

    override fun linkedSender(): SenderController? = sender

    /* View helper. */

    override fun createViewInternal(root: View): RecapView = RecapView(root)

    /**
     * Holds lazily found views of fragment_recap, together with the buttons that initButton has
     * set up for the current target controller.
     */
    class RecapView(root: View) : FragmentViewContent(root) {

        /* Views caching. */

        internal val titleView by lazy { VisualizationToolTitleView(findView(R.id.fragment_recap_title)) }
        // Insertion order follows the order of the initButton calls. Only buttons shown for this
        // target controller have an entry.
        internal val recapButtons: MutableMap<RecapButtons, Button> = LinkedHashMap()

        internal val emptyView by lazy { findView(R.id.fragment_recap_empty) }
        internal val aboveButtonsDivider by lazy { findView(R.id.fragment_recap_bottom_above_buttons_divider) }
        internal val belowButtonsDivider by lazy { findView(R.id.fragment_recap_bottom_below_buttons_divider) }
        internal val totalPrice by lazy { findView(R.id.fragment_recap_price) as TextView }
        internal val totalPriceLabel by lazy { findView(R.id.fragment_recap_price_label) as TextView }
        internal val totalEcotax by lazy { findView(R.id.fragment_recap_ecotax) as TextView }
        internal val totalPriceContainer by lazy { findView(R.id.fragment_recap_price_container) }
        internal val buttonBack by lazy { findView(R.id.fragment_recap_backtolist) as Button }
        internal val buttonsCart by lazy { findView(R.id.fragment_recap_buttons_cart) as LinearLayout }
        internal val firstButton by lazy { findView(R.id.fragment_recap_first_button) as TalrerelButton }
        internal val secondButton by lazy { findView(R.id.fragment_recap_second_button) as TalrerelButton }
        internal val thirdButton by lazy { findView(R.id.fragment_recap_third_button) as TalrerelButton }

        /* Lifecycle. */

        override fun bindViews(savedState: Bundle?) {
            totalPriceLabel.text = AppHelpers.asShown(resources.getString(R.string.total))
            titleView.bindViews(savedState)
        }

        // Clearing the map drops the button references, so none outlive the view, and the title
        // view releases its own state.
        override fun free() {
            recapButtons.clear()
            titleView.free()
        }

    }

    /**
     * The buttons of one recap type never share a view: firstButton serves OPEN_CART and
     * DIRECT_SEND_MAIN, secondButton ADD_TO_CART and DIRECT_SEND_SECONDARY, thirdButton OPEN_LINK.
     */
    private fun initButton(recapButton: RecapButtons) {
        // The action is chosen per button. For example, ADD_TO_CART uses secondButton with a
        // neutral themable style and calls addToCart with the clicked view.
        withViews {
            val talrerelButton: TalrerelButton
            val buttonText: String
            val buttonAction: ((View) -> Unit)?
            val buttonStyleType: ViewStyle.Background
            when (recapButton) {
                RecapButtons.ADD_TO_CART -> {
                    talrerelButton = secondButton
                    buttonText = getString(R.string.add_to_cart)
                    buttonAction = { view -> RecapButtonActions.addToCart(view) }
                    buttonStyleType = ViewStyle.Background.THEMABLE_NEUTRAL
                }
                RecapButtons.OPEN_CART -> {
                    talrerelButton = firstButton
                    buttonText = getString(R.string.display_cart)
                    buttonAction = { RecapButtonActions.openCart(this@ToolRecap) }
                    buttonStyleType = ViewStyle.Background.OPAQUE_INVERSE
                }
                RecapButtons.OPEN_LINK -> {
                    talrerelButton = thirdButton
                    buttonText = getString(R.string.seller_list)
                    buttonAction = { RecapButtonActions.openSellerList(this@ToolRecap) }
                    buttonStyleType = ViewStyle.Background.THEMABLE_NEUTRAL
                }
                RecapButtons.DIRECT_SEND_MAIN -> {
                    talrerelButton = firstButton
                    val mainSender = DirectSenderConfig.mainSender(context)
                    // mainSender is non-null here, because onCreateView only asks for
                    // DIRECT_SEND_MAIN after checking it.
                    buttonText = SenderLabels.label(context, mainSender!!, SenderLabels.Action.SEND)
                    buttonAction = { view -> RecapButtonActions.sendWithMainSender(view) }
                    buttonStyleType = ViewStyle.Background.THEMABLE_NEUTRAL
                }
                RecapButtons.DIRECT_SEND_SECONDARY -> {
                    talrerelButton = secondButton
                    val secondarySender = DirectSenderConfig.secondarySender(context)
                    // Same precondition as the main sender: onCreateView adds this button only
                    // when a secondary sender exists.
                    buttonText = SenderLabels.label(context, secondarySender!!, SenderLabels.Action.SEND)
                    buttonAction = { view -> RecapButtonActions.sendWithSecondarySender(view) }
                    buttonStyleType = ViewStyle.Background.THEMABLE_NEUTRAL
                }
            }

            // The button is styled and made visible here. Buttons never passed to initButton keep
            // the visibility set by the layout.
            ViewStyler.style(talrerelButton, buttonStyleType, ViewStyle.Shape.ROUNDED)
            talrerelButton.visibility = View.VISIBLE
            talrerelButton.text = buttonText
            talrerelButton.setOnClickListener(buttonAction)
            // Recording the button lets refreshFinishButtonState toggle it later.
            recapButtons[recapButton] = talrerelButton
        }
    }

    /**
     * The kinds of action button the recap can show. Each maps to one of the three button views in
     * initButton.
     */
    enum class RecapButtons {
        ADD_TO_CART,
        OPEN_CART,
        OPEN_LINK,
        DIRECT_SEND_MAIN,
        DIRECT_SEND_SECONDARY
    }

    companion object {
        /**
         * Stores the target controller and NORMAL display mode in the arguments through
         * fillArguments. Use this rather than the constructor, so that onCreateView receives a
         * supported controller.
         */
        fun newInstance(targetedController: CatalogVisualization): ToolRecap {
            return ToolRecap().also { fragment ->
                Bundle().let {
                    BaseFragment.fillArguments(it, BaseFragment.DisplayMode.NORMAL, targetedController)
                    fragment.arguments = it
                }
            }
        }
    }

}
