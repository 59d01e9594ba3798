package com.talrerel.quadenix.core.controller.utils

import com.google.common.base.Optional
import com.talrerel.quadenix.core.datalayer.DataLayer
import com.talrerel.quadenix.core.model.objects.runtime.Configuration
import com.talrerel.quadenix.core.model.objects.runtime.ParametricInformation
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

/** Loads a furniture by id for the screens that have only its id. */
object FurnitureNavigator {
    /**
     * The configuration of the furniture, with the parametric values when given, to onLoaded on
     * the main thread; an unknown id goes to onError.
     */
    fun loadFurniture(
        furnitureId: Long, parametricInformation: Optional<ParametricInformation>, subscriptions: SubscriptionHelper,
        onLoaded: Consumer<Configuration>, onError: Consumer<Throwable>
    ) {
        subscriptions.add(FurnitureNavigator) {
            DataLayer.furnitures().getByIds(listOf(furnitureId)).firstOrError()
                .map { furniture ->
                    Configuration(furniture, furniture.catalog(), furniture.isRoom, true, true)
                        .apply { setParametricInformation(parametricInformation.orNull()) }
                }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(onLoaded, onError)
        }
    }
}
