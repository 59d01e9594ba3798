package cart.controller

import com.google.common.base.Optional
import app.analytics.AppHolder
import com.talrerel.quadenix.core.controller.controllers.BaseControllerImpl
import quadenix.controller.recap.RecapControllerImpl
import com.talrerel.quadenix.core.controller.utils.FurnitureNavigator
import com.talrerel.quadenix.core.controller.utils.SubscriptionHelper
import com.talrerel.quadenix.core.data.manager.DataManager
import com.talrerel.quadenix.core.model.objects.runtime.Configuration
import com.talrerel.quadenix.core.model.objects.runtime.ParametricInformation
import com.talrerel.quadenix.core.model.objects.runtime.Project
import com.talrerel.quadenix.core.model.objects.runtime.views.project.ProjectRecapView
import com.talrerel.quadenix.visualization.gdxengine.common.utils.collections.lists.CollectionUtils
import com.talrerel.platform.base.services.PlatformServices
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

class CartControllerImpl : BaseControllerImpl(), CartController {

    fun addFurnitureToCart(subscriptions: SubscriptionHelper, furnitureId: Long, parametricInformation: Optional<ParametricInformation>, onDone: Action) {
        // One logger covers both fetch and save failures. On any error, onDone is never called.
        val onError = CartErrorLogger
        FurnitureNavigator.fetchConfiguration(furnitureId, parametricInformation, subscriptions, Consumer<Configuration> { configuration ->
            // Wraps the fetched configuration in a fresh project before adding it to the cart
            val project = Project()
            val configId = project.addConfiguration(configuration)
            // get() throws if the id just returned by addConfiguration does not resolve.
            val usage = project.getConfiguration(configId, false).get()
            // This passes no existing project and no editable copy, so the item is created on its
            // own.
            addToCart(subscriptions, onDone, onError, CollectionUtils.toList(ProjectRecapView.classicUsage(usage, project)), Optional.absent(), false)
        }, onError)
    }

    fun addToCart(subscriptions: SubscriptionHelper, onDone: Action, onError: Consumer<Throwable>, toSave: List<ProjectRecapView>, existingProject: Optional<Project>, createEditableCopy: Boolean) {
        // Cart creation runs on the io scheduler and callbacks on the main scheduler. Any editable
        // copy is saved before onDone runs.
        subscriptions.add("CartHelperSubscription") {
            DataManager.cart().createCartItems((AppHolder.instance.recapController() as RecapControllerImpl).recapItemsByProject(toSave), existingProject, createEditableCopy)
                    .map(EditableCopyMapper)
                    .ignoreElement()
                    .subscribeOn(Schedulers.io())
                    .observeOn((AppHolder.instance.crashReporter() as PlatformServices).mainScheduler())
                    .subscribe(onDone, onError)
        }
    }

    fun updateItem(subscriptions: SubscriptionHelper, onDone: Action, onError: Consumer<Throwable>,
                   itemData: ProjectRecapView) {
        // This uses the same subscription key and threading as addToCart.
        subscriptions.add("CartHelperSubscription") {
            DataManager.cart().updateItemInfo(itemData)
                    .subscribeOn(Schedulers.io())
                    .observeOn((AppHolder.instance.crashReporter() as PlatformServices).mainScheduler())
                    .subscribe(onDone, onError)
        }
    }
}
