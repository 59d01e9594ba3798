/*
 * Shows the cart as a list with a total, an ecotax amount and a send button, and keeps them in
 * step with a cart controller shared through controllers(). onAttach fetches the cart and sender
 * controllers, sets their mode from displayMode() and registers this fragment as a cart listener;
 * onDetach unregisters it and drops both references. The controller calls back onCartDataChanged,
 * which rebuilds the adapter rows and the totals, and the adapter's item buttons are passed on to
 * the controller. Callbacks rely on onAttach and onCreate having run, since nearly every method
 * dereferences controller or mAdapter with !!.
 */
package com.talrerel.quadenix.android.activities.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.internal.measurement.AppHelpers
import app.photo.adapter.CartAdapter
import com.talrerel.quadenix.android.activities.BaseActivity
import com.talrerel.quadenix.android.activities.RefreshUtils
import cart.controller.CartControllerImpl
import com.talrerel.quadenix.android.app.controllers.sender.SenderControllerImpl
import com.talrerel.quadenix.android.app.listeners.SendClickListener
import com.talrerel.quadenix.android.interfaces.activities.cart.CartListener
import cart.controller.CartController
import com.talrerel.quadenix.android.interfaces.controllers.ControllerBase
import com.talrerel.quadenix.android.interfaces.controllers.SenderController
import com.talrerel.quadenix.android.interfaces.objects.OnCartItemButtonCliked
import com.talrerel.quadenix.android.optimumambiance.R
import com.talrerel.quadenix.android.runtimeObjects.cart.adapteritems.CartItemConfig
import com.talrerel.quadenix.android.runtimeObjects.cart.adapteritems.CartItemProject
import com.talrerel.quadenix.android.util.DirectSenderConfig
import com.talrerel.quadenix.android.util.SenderLabels
import com.talrerel.quadenix.android.util.recycler.AbstractAdapter
import com.talrerel.quadenix.android.util.recycler.RecyclerHelper
import com.talrerel.quadenix.android.util.views.FragmentViewContent
import com.talrerel.quadenix.android.util.views.TalrerelTextView
import com.talrerel.quadenix.android.util.views.LoadingViewUtils
import com.talrerel.quadenix.core.controller.application.ControllerApp.Refreshable

/**
 * Acts as the controller's CartListener, the adapter's button and empty-state listener, and the
 * owner of the CartView holder.
 */
class CartFragment : BaseFragment<CartFragment.CartView>(), CartListener, OnCartItemButtonCliked, AbstractAdapter.AdapterEmptyListener {

    /**
     * Created in onCreate and kept for the fragment's lifetime; onActivityCreated,
     * onLoadingStarted and the data callbacks all expect it to be set.
     */
    private var mAdapter: CartAdapter? = null
    /**
     * Set in onAttach and cleared in onDetach, so any callback reaching this fragment after detach
     * throws on the !! dereference.
     */
    private var controller: CartController? = null
    private var sender: SenderController? = null

    /**
     * Views are looked up lazily on first use, and bindViews sets the starting state: totals and
     * the indicative-price label stay hidden until refreshTotalPrice finds values.
     */
    class CartView(root: View) : FragmentViewContent(root) {

        override fun bindViews(savedState: Bundle?) {
            val loadingText = resources.getString(R.string.loading)
            loadingView = LoadingViewUtils.LoadingView(findView(R.id.item_loading_layout)).apply {
                view.requireViewById<TextView>(R.id.item_loading_text).text = loadingText
            }
            totalText.visibility = View.INVISIBLE
            totalText.text = AppHelpers.asShown(resources.getString(R.string.total))
            totalEcotaxText.visibility = View.INVISIBLE
            indicativePriceLabel.visibility = View.INVISIBLE
            indicativePriceLabel.text = AppHelpers.text(this, R.string.indicated_price)
            // The !! means a main sender configuration must exist when the views are bound, or
            // binding throws.
            sendButton.text = SenderLabels.label(context, DirectSenderConfig.mainSender(context)!!, SenderLabels.Action.SEND)
        }

        internal val totalText: TextView by lazy {
            findView(R.id.fragment_cart_total) as TextView
        }
        internal val totalEcotaxText: TextView by lazy {
            findView(R.id.fragment_cart_total_ecotax) as TextView
        }
        internal val indicativePriceLabel: TalrerelTextView by lazy {
            findView(R.id.fragment_cart_indicative_price) as TalrerelTextView
        }
        internal val sendButton: Button by lazy {
            findView(R.id.fragment_cart_button_send) as Button
        }
        /**
         * Assigned in bindViews, so using it before the views are bound throws.
         */
        internal lateinit var loadingView: LoadingViewUtils.LoadingView
    }

    /**
     * The pair's first value is the total and its second the ecotax, and a null hides the matching
     * text. For example, a total of "12.00" with a null ecotax shows the total and the
     * indicative-price label but hides the ecotax.
     */
    private fun refreshTotalPrice() {
        withViews {
            val totals = (controller!! as CartControllerImpl).totals
            val total = totals.first
            val ecotax = totals.second
            totalText.text = total
            val visibility = if (total == null) View.INVISIBLE
                else View.VISIBLE
            totalText.visibility = visibility
            indicativePriceLabel.visibility = visibility
            totalEcotaxText.text = ecotax
            totalEcotaxText.visibility = if (ecotax == null) View.INVISIBLE
                else View.VISIBLE
        }
    }

    override fun createViewInternal(root: View): CartFragment.CartView {
        return CartView(root)
    }

    override fun linkedSender(): SenderController? {
        return sender
    }

    override fun onLoadingStarted() {
        withViews {
            loadingView.bindAdapter(mAdapter!!)
        }
    }

    override fun onCartItemDeleteClicked(item: CartItemConfig, position: Int) {
        controller!!.onCartItemDeleteClicked(item, position)
    }

    override fun onCartItemQuantityChanged(item: CartItemConfig, position: Int) {
        refreshTotalPrice()
        controller!!.onCartItemQuantityChanged(item, position)
    }

    /**
     * The send button follows the flag passed in, while the empty-cart menu item reads the adapter
     * directly. onCreate also calls this once, so both start out matching an empty adapter.
     */
    override fun adapterDataChanged(isEmpty: Boolean) {
        withViews {
            sendButton.isEnabled = !isEmpty
        }
        (requireActivity() as BaseActivity).setMenuItemVisible(R.id.menu_empty_cart, !mAdapter!!.isEmpty())
    }

    override fun onCartItemVisualizeClicked(item: CartItemProject, position: Int) {
        controller!!.onCartItemVisualizeClicked(item, position)
    }

    override fun onCartItemVisualizeClicked(item: CartItemConfig, position: Int) {
        controller!!.onCartItemVisualizeClicked(item, position)
    }

    /**
     * The controller applies the variant first, then the adapter redraws its rows and the totals
     * are recomputed from the updated state.
     */
    override fun onCartItemVariantChanged(item: CartItemConfig, position: Int) {
        withViews {
            controller!!.onCartItemVariantChanged(item, position)
            mAdapter!!.updateItems()
            refreshTotalPrice()
        }
    }

    override fun onCartItemDeleteClicked(item: CartItemProject, position: Int) {
        controller!!.onCartItemDeleteClicked(item, position)
    }

    /**
     * The controller is refreshed only when CART is among the refreshables given.
     */
    override fun refreshContent(vararg refreshables: Refreshable) {
        if (RefreshUtils.needsRefresh(Refreshable.CART, refreshables = *refreshables)) {
            (controller!! as CartControllerImpl).refresh()
        }
    }

    /**
     * hasItems is read before setItems replaces the rows, so the range-change notice goes out only
     * when the list already had rows. A header row is added only for a non-empty cart. Three cart
     * items therefore give four rows (header plus three), while an empty cart gives no rows at
     * all.
     */
    override fun onCartDataChanged() {
        val hasItems = mAdapter!!.itemCount > 0
        val items = ArrayList<CartAdapter.Item>()
        val cartItems = (controller!! as CartControllerImpl).items
        if (!cartItems.isEmpty()) {
            items.add(mAdapter!!.createHeaderItem((requireActivity() as BaseActivity).cartHeader))
            for (item in (controller!! as CartControllerImpl).items) {
                items.add(mAdapter!!.createItem(item))
            }
        }
        mAdapter!!.setItems(items)
        if (hasItems) {
            mAdapter!!.notifyItemRangeChanged(0, mAdapter!!.itemCount)
        }
        withViews {
            // Hides the loading view that onLoadingStarted bound to the adapter, once the data has
            // arrived.
            loadingView.hide()
        }
        refreshTotalPrice()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        (requireActivity() as BaseActivity).setMenuItemVisible(R.id.menu_empty_cart, !mAdapter!!.isEmpty())
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The controller is looked up by key in the controllers registry, so fragments that use
        // the same key share one instance and its state.
        controller = controllers().get(ControllerBase.CatalogVisualization.CART_IN_ACTIVITY) as CartController
        // The first fragment attached to the controller sets its opening mode
        if (!controller!!.isInitialized) {
            val cartController = controller!! as CartControllerImpl
            // isInitialized is set straight after the mode, so a fragment attached later keeps the
            // mode chosen by the first one.
            cartController.setMode(displayMode())
            cartController.isInitialized = true
        }
        (controller!! as CartControllerImpl).listenerHolder.register(this)
        // Unlike the cart controller's mode, the sender's mode is set again on every attach.
        sender = controllers().get(ControllerBase.CatalogVisualization.SENDER_IN_ACTIVITY) as SenderController
        (sender!! as SenderControllerImpl).setMode(displayMode())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The adapter is given this fragment, and this fragment also listens for its empty-state
        // changes.
        mAdapter = CartAdapter(this)
        mAdapter!!.emptyListeners.add(this)
        adapterDataChanged(mAdapter!!.isEmpty())
        mAdapter!!.changeListeners.add(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_cart, container, false)
        // Binding comes first so that the withViews block below has a CartView to work on.
        bindViewContent(view, savedInstanceState)
        withViews {
            sendButton.setOnClickListener(SendClickListener(this@CartFragment))
            val recycler = view.requireViewById<RecyclerView>(R.id.fragment_cart_recycler)
            recycler.setHasFixedSize(true)
            val empty = view.findViewById<View>(android.R.id.empty)
            (empty as TextView).setText(R.string.sentence_empty_cart)
            // The grid gets the empty TextView, which takes the place of the list when there are
            // no rows.
            val grid = RecyclerHelper.grid(recycler, mAdapter!!, 1)
            grid.emptyView = empty
            setupRecycler(grid)
        }
        return view
    }

    /**
     * Hides the menu item and unregisters from the controller while the activity is still
     * reachable, then clears both controller references before the superclass call.
     */
    override fun onDetach() {
        (requireActivity() as BaseActivity).setMenuItemVisible(R.id.menu_empty_cart, false)
        (controller!! as CartControllerImpl).listenerHolder.listeners.remove(this)
        controller = null
        sender = null
        super.onDetach()
    }

    companion object {

        /**
         * Takes no arguments; controllers and the adapter are set up later in onAttach and
         * onCreate.
         */
        fun newInstance(): CartFragment {
            return CartFragment()
        }
    }
}
