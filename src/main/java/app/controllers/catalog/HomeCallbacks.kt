package app.controllers.catalog

import com.talrerel.quadenix.android.activities.fragments.home.HomeSlideGridFragment.HomeSlideSelectionType
import com.talrerel.quadenix.android.runtimeObjects.navigation.catalog.CatalogItem
import com.talrerel.quadenix.core.controller.reporting.CrashReport
import com.talrerel.quadenix.core.model.objects.server.HomeSlide
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer

// The home controller's Rx callbacks.

/** A trends slide is kept. */
class TrendsNext(private val controller: HomeControllerImpl) : Consumer<HomeSlide> {
    override fun accept(slide: HomeSlide) {
        controller.data().slides.add(slide)
    }
}

/** The trends are loaded: the first slide is selected for every listener. */
class TrendsComplete(private val controller: HomeControllerImpl) : Action {
    override fun run() {
        controller.setSlideSelection(null, controller.data().slides.firstOrNull(), HomeSlideSelectionType.LOADED)
    }
}

/** A failure is shown as its crash report's message. */
open class TrendsFailure(private val controller: HomeControllerImpl) : Consumer<Throwable> {
    override fun accept(error: Throwable) {
        controller.context().showError(CrashReport.of(error).message)
    }
}

/** A shortcut's category opens in the catalogue. */
open class ShortcutCategoryNext(private val controller: HomeControllerImpl) : Consumer<CatalogItem> {
    override fun accept(item: CatalogItem) {
        controller.openCatalogItem(item)
    }
}

class ShortcutCategoryFailure(controller: HomeControllerImpl) : TrendsFailure(controller)

class ExternalCategoryNext(controller: HomeControllerImpl) : ShortcutCategoryNext(controller)

class ExternalCategoryFailure(controller: HomeControllerImpl) : TrendsFailure(controller)
