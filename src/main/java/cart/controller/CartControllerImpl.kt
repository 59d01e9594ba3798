/*
 * Keeps the cart's items as last loaded and turns the cart screen's item actions into cart store
 * operations. refresh tells each registered listener that loading started, loads the items, groups
 * them by project into items, and then tells each listener that the data changed. Deletions and
 * emptying go through changeCart, which on completion invalidates the CART refreshable. Quantity
 * and variant changes send the item's view to updateItem and reload nothing. Cart store work is
 * added to a SubscriptionHelper under a string key, observed on the crash reporter's main
 * scheduler, with errors sent to CartErrorLogger.
 */
package cart.controller

import com.google.common.base.Optional
import app.analytics.AppHolder
import com.talrerel.quadenix.android.interfaces.activities.cart.CartListener
import com.talrerel.quadenix.android.interfaces.controllers.ControllerBase
import com.talrerel.quadenix.android.runtimeObjects.cart.adapteritems.CartItemConfig
import com.talrerel.quadenix.android.runtimeObjects.cart.adapteritems.CartItemProject
import com.talrerel.quadenix.core.controller.application.ControllerApp.Refreshable
import com.talrerel.quadenix.core.controller.controllers.BaseControllerImpl
import com.talrerel.quadenix.core.controller.utils.ConfiguratorNavigation
import com.talrerel.quadenix.core.controller.utils.FurnitureNavigator
import com.talrerel.quadenix.core.controller.utils.SubscriptionHelper
import com.talrerel.quadenix.core.data.manager.DataManager
import com.talrerel.quadenix.core.model.objects.runtime.Configuration
import com.talrerel.quadenix.core.model.objects.runtime.ParametricInformation
import com.talrerel.quadenix.core.model.objects.runtime.Project
import com.talrerel.quadenix.core.model.objects.runtime.views.project.ProjectRecapView
import com.talrerel.quadenix.core.model.objects.runtime.views.project.RecapViewsByProject
import com.talrerel.quadenix.core.model.utils.PriceUtils
import app.util.CollectionUtils
import io.reactivex.Completable
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import quadenix.core.controller.states.ProjectState
import java.math.BigDecimal

class CartControllerImpl(instanceKey: ControllerBase.ControllerInstanceKey) : BaseControllerImpl(instanceKey), CartController {
    override var isInitialized = false

    /** The screens showing the cart. */
    class ListenerHolder {
        val listeners = ArrayList<CartListener>()

        /**
         * The `in` check uses equals, so registering the same screen twice leaves one entry, and
         * each screen is told once per event.
         */
        fun register(listener: CartListener) {
            if (listener !in listeners) listeners.add(listener)
        }
    }

    val listenerHolder = ListenerHolder()
    /**
     * Holds this controller's own subscriptions; the add methods below that take a helper use the
     * caller's instead.
     */
    private val subscriptions = SubscriptionHelper()

    /** The cart's items by project, in the cart's order, as last loaded. */
    var items: List<RecapViewsByProject> = emptyList()
        /**
         * Only refresh's success callback replaces this, on the main scheduler; failed loads keep
         * the previous list.
         */
        private set

    /** The formatted total price and ecotax of the items; null when there is none to show. */
    val totals: kotlin.Pair<String?, String?>
        get() = totalsOf(items.flatMap { it.items() })

    /** Loads the cart's items again, then tells the screens. */
    fun refresh() {
        listenerHolder.listeners.forEach { it.onLoadingStarted() }
        subscriptions.add("CartItems") {
            // toList gathers every item before the callback, so screens get one update per load.
            // groupBy keeps the order in which projects first appear: views A1, B1, A2 become [A:
            // A1, A2] then [B: B1].
            DataManager.cart().items().toList()
                .observeOn(AppHolder.app.crashReporter.mainScheduler())
                .subscribe({ views ->
                    items = views.groupBy { it.project() }.map { RecapViewsByProject(it.key, it.value) }
                    // Iterates over a copy, so a listener that registers another during the
                    // callback doesn't change the list being looped over.
                    listenerHolder.listeners.toList().forEach { it.onCartDataChanged() }
                }, CartErrorLogger)
        }
    }

    /** Removes every item, then reloads. */
    fun emptyCart() = changeCart(DataManager.cart().emptyCart())

    /**
     * On success only the CART refreshable is invalidated; items is not edited here. On failure
     * the error is logged and items stays as it was.
     */
    private fun changeCart(change: Completable) {
        subscriptions.add("CartChange") {
            change.observeOn(AppHolder.app.crashReporter.mainScheduler())
                .subscribe({ context().controllers.invalidate(Refreshable.CART) }, CartErrorLogger)
        }
    }

    /**
     * The view must have an id; a null id throws here, before changeCart is called.
     */
    override fun onCartItemDeleteClicked(item: CartItemConfig, position: Int) =
        changeCart(DataManager.cart().removeItemsFromCart(listOf(item.view.id!!)))

    /**
     * Removes the whole project's items by the project's id.
     */
    override fun onCartItemDeleteClicked(item: CartItemProject, position: Int) =
        changeCart(DataManager.cart().removeProjectFromCart(item.views.project().id()))

    /**
     * The no-op onDone means a successful update neither reloads items nor tells the screens.
     */
    override fun onCartItemQuantityChanged(item: CartItemConfig, position: Int) =
        updateItem(subscriptions, Action {}, CartErrorLogger, item.view)

    override fun onCartItemVariantChanged(item: CartItemConfig, position: Int) =
        updateItem(subscriptions, Action {}, CartErrorLogger, item.view)

    override fun onCartItemVisualizeClicked(item: CartItemConfig, position: Int) = visualize(item.view.project(), item.view.configuration.furniture().id())

    /**
     * A project row passes no furniture id, so only the project is given to the configurator.
     */
    override fun onCartItemVisualizeClicked(item: CartItemProject, position: Int) = visualize(item.views.project(), null)

    /**
     * A project with no id becomes an absent Optional. Load errors are shown to the user by
     * message, not logged.
     */
    private fun visualize(project: Project, furnitureId: Long?) = ConfiguratorNavigation.loadProject(
        subscriptions, furnitureId, Optional.fromNullable(project.id()), ProjectState.LoadMode.CLEAN_LOAD_CONFIG,
        Consumer { context().showError(it.message) }
    )

    fun addFurnitureToCart(subscriptions: SubscriptionHelper, furnitureId: Long, parametricInformation: Optional<ParametricInformation>, onDone: Action) {
        val onError = CartErrorLogger
        FurnitureNavigator.loadFurniture(furnitureId, parametricInformation, subscriptions, Consumer<Configuration> { configuration ->
            // Wraps the fetched configuration in a fresh project before adding it to the cart
            val project = Project()
            val configId = project.addConfiguration(configuration)
            // get() throws if the configuration just added is not found under its id.
            val usage = project.getConfiguration(configId, false).get()
            // No existing project and no editable copy, so EditableCopyMapper saves nothing for
            // this path.
            addToCart(subscriptions, onDone, onError, CollectionUtils.listOf(ProjectRecapView.classicUsage(usage, project)), Optional.absent(), false)
        }, onError)
    }

    /**
     * Cart creation runs on the io scheduler. EditableCopyMapper saves any editable copy before
     * the switch to the main scheduler, and ignoreElement drops the value, so onDone is called
     * with no result.
     */
    fun addToCart(subscriptions: SubscriptionHelper, onDone: Action, onError: Consumer<Throwable>, toSave: List<ProjectRecapView>, existingProject: Optional<Project>, createEditableCopy: Boolean) {
        subscriptions.add("CartHelperSubscription") {
            DataManager.cart().createCartItems(AppHolder.app.recapController.recapItemsByProject(toSave), existingProject, createEditableCopy)
                    .map(EditableCopyMapper)
                    .ignoreElement()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AppHolder.app.crashReporter.mainScheduler())
                    .subscribe(onDone, onError)
        }
    }

    fun updateItem(subscriptions: SubscriptionHelper, onDone: Action, onError: Consumer<Throwable>,
                   itemData: ProjectRecapView) {
        subscriptions.add("CartHelperSubscription") {
            DataManager.cart().updateItemInfo(itemData)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AppHolder.app.crashReporter.mainScheduler())
                    .subscribe(onDone, onError)
        }
    }

    companion object {
        /** The formatted total price and ecotax of the views; null when none of them shows its price. */
        fun totalsOf(views: List<ProjectRecapView>): kotlin.Pair<String?, String?> {
            // Every view's price is formatted with the first view's catalog; an empty list yields
            // null and both totals are null.
            val catalog = views.firstOrNull()?.configuration?.catalog()
            // One view that shows its price is enough. Every view is then summed, so views of 10
            // and 5.50 total 15.50.
            if (catalog == null || views.none { it.configuration.displayPrice(false) }) return kotlin.Pair(null, null)
            return kotlin.Pair(
                PriceUtils.priceAsString(catalog, views.fold(BigDecimal.ZERO) { sum, view -> sum.add(view.totalPrice()) }),
                PriceUtils.ecotaxAsString(catalog, views.fold(BigDecimal.ZERO) { sum, view -> sum.add(view.totalEcotax()) })
            )
        }
    }
}
