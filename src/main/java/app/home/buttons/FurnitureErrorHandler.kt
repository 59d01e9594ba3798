/*
 * Rx error consumer for a failed furniture load. It clears the fragment's furniture, updates the
 * controller with null and hides the button panels. It then reports the throwable to the crash
 * reporter.
 */
package app.home.buttons

import com.google.common.base.Optional
import app.controllers.catalog.HomeControllerImpl
import com.talrerel.quadenix.core.controller.reporting.CrashReport
import io.reactivex.functions.Consumer

class FurnitureErrorHandler(val holder: HomeFragmentHolder) : Consumer<Throwable> {
    override fun accept(throwable: Throwable) {
        val fragment = this.holder.fragment
        HomeFragment.updateFurniture(fragment, Optional.absent())
        (fragment.controller!! as HomeControllerImpl).update(fragment, null)

        fragment.withViews(HidePanelsAction)

        val crashReporter = fragment.crashReporter()
        val report = CrashReport.of(throwable)
        // Adds the POI id and the furniture id to the report as text lines.
        report.addInfo("PhotoPOI : ${this.holder.poi.id}")
        report.addInfo("Furniture : ${this.holder.poi.furnitureId}")
        crashReporter.report(report)
    }
}
