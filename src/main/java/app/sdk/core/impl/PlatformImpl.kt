package app.sdk.core.impl

import android.content.Context
import android.util.Log
import com.talrerel.quadenix.android.TalrerelApplication
import com.talrerel.platform.base.services.PlatformServices
import com.talrerel.quadenix.core.controller.reporting.CrashReport
import io.reactivex.android.schedulers.AndroidSchedulers

/**
 * Platform services of the app; also its crash reporter, which writes to the log (no crash
 * reporting service is linked in).
 */
class PlatformImpl(private val context: Context) : PlatformServices {

    override fun mainScheduler() = AndroidSchedulers.mainThread()

    fun log(throwable: Throwable) {
        Log.w(TAG, throwable)
    }

    /** Sends a crash report when crash reporting is enabled. */
    fun report(crashReport: CrashReport) {
        if (TalrerelApplication.isCrashReportingEnabled()) {
            Log.e(TAG, (listOf(crashReport.message) + crashReport.infos).joinToString("\n"), crashReport.throwable)
        }
    }

    private companion object {
        const val TAG = "CrashReport"
    }
}
