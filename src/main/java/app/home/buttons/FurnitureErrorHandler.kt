package app.home.buttons

import com.google.common.base.Absent
import app.controllers.catalog.HomeControllerImpl
import com.talrerel.quadenix.tools.crash.reporting.CrashReport
import j1.c.h0.f_2

class FurnitureErrorHandler<T>(val holder: HomeFragmentHolder) : f_2<Throwable> {
    override fun accept(throwable: Throwable) {
        val fragment = this.holder.fragment
        // On failure the fragment falls back to no furniture, closes open panels, then reports the
        // error with the POI and furniture ids.
        HomeFragment.updateFurniture(fragment, Absent.a)
        (fragment.controller!! as HomeControllerImpl).update(fragment, null)

        val animateViewAction = AnimateViewAction
        fragment.withViewHolder(animateViewAction)

        val crashReporter = fragment.crashReporter()
        val factory = CrashReport.Factory
        val report = factory.create(throwable)
        report.addInfo("PhotoPOI : ${this.holder.poi.id}")
        report.addInfo("Furniture : ${this.holder.poi.furnitureId}")
        val data = report.data
        crashReporter.report(data)
    }
}
