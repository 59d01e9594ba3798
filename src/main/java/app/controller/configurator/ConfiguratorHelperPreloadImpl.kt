/*
 * Wraps a chooser's loads in Rx scheduling. Computing targets runs on the computation scheduler,
 * while results and errors arrive on the Android main thread. An item load shows the holder's
 * loading indicator for as long as its subscription lasts.
 */
package app.controller.configurator

import app.controller.configurator.ConfiguratorHelper.ChooserResults
import com.talrerel.quadenix.core.model.objects.runtime.Configuration
import com.talrerel.quadenix.core.model.objects.runtime.views.configuration.targets.ConfigurableTarget
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class ConfiguratorHelperPreloadImpl : ConfiguratorControllerExtension(), ConfiguratorHelperPreload {
    override fun preloadTargets(loader: ConfiguratorHelperPreload.Loader, configuration: Configuration): Single<List<ConfigurableTarget<*>>> =
        Single.fromCallable(ConfigurableTargetsCallable(configuration))
            .subscribeOn(Schedulers.computation())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnError(ThrowableReporter(loader))

    override fun preloadItems(holder: ConfiguratorHelperPreload.Holder, items: Single<ChooserResults>): Single<ChooserResults> {
        val loading = LoadingIndicatorSwitch<Boolean>(holder)
        // Each subscription shows the indicator once and hides it once, because doFinally runs
        // after success, after error and after disposal alike.
        return items.observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { loading.accept(true) }
            .doFinally { loading.accept(false) }
            .doOnError(FailureReporter(holder))
    }
}
