package app.controller.configurator

import app.controller.configurator.ConfiguratorHelper.ChooserResults
import com.talrerel.quadenix.core.model.objects.runtime.Configuration
import com.talrerel.quadenix.core.model.objects.runtime.views.configuration.targets.ConfigurableTarget
import io.reactivex.Single

/**
 * What a part chooser loads before it shows: a configuration's configurable targets, and the items
 * of its sections, with a loading indicator meanwhile and errors shown.
 */
interface ConfiguratorHelperPreload {
    /** The configuration's configurable targets, computed off the main thread; an error shows in the loader's display. */
    fun preloadTargets(loader: Loader, configuration: Configuration): Single<List<ConfigurableTarget<*>>>

    /** The items, with the holder's loading indicator shown until they come; an error shows in its display. */
    fun preloadItems(holder: Holder, items: Single<ChooserResults>): Single<ChooserResults>

    /** Where a load's error message shows. */
    fun interface ErrorDisplay {
        fun show(message: String)
    }

    /** Shown while a load runs. */
    fun interface LoadingIndicator {
        fun setShown(shown: Boolean, animate: Boolean)
    }

    /** A screen that loads with a loading indicator. */
    interface Owner {
        val loadingIndicator: LoadingIndicator
    }

    class Holder(val owner: Owner, val errorDisplay: ErrorDisplay)

    class Loader(val errorDisplay: ErrorDisplay)
}
