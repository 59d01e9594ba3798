package app.sdk.core.database

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import app.core.database.DatabaseProvider
import app.core.database.loading.DefaultLoader
import app.core.functions.Callback
import app.io.FileHelper
import app.sdk.core.impl.SdkFileImpl
import com.google.common.base.Optional
import com.talrerel.quadenix.core.controller.reporting.CrashReport
import com.talrerel.quadenix.core.data.session.DressingRegistry
import org.apache.commons.io.FileUtils
import java.io.File

class DatabaseImplCache private constructor(pContext: Context) : DatabaseImplBase(pContext, DatabaseProvider.get(), "catalog_cache.db", 127, false) {

    override fun onUpgrade(db: SQLiteDatabase, old: Int, newVersion: Int) {
        var failedToMove = false
        // Only upgrades starting below version 119 look for the legacy file. Versions 119 to 126
        // skip straight to the base upgrade.
        if (old < 119)
        {
            val legacyCache = SdkFileImpl.legacyCacheFile(pContext)
            if (legacyCache != null && legacyCache.exists())
            {
                // Move the legacy cache next to the current one and give it the current name
                try
                {
                    val cache = SdkFileImpl.cacheFile(pContext)
                    // The current file is deleted first so the moved file can take its name.
                    FileHelper.delete(cache)
                    val toDir = cache.parentFile
                    FileUtils.moveFileToDirectory(legacyCache, toDir, true)
                    File(toDir, legacyCache.name).renameTo(File(toDir, cache.name))
                }
                catch (throwable : Throwable)
                {
                    // Any throwable from delete, move or rename lands here. The upgrade still
                    // continues.
                    failedToMove = true
                }
            }
        }
        // Runs whether or not the move succeeded.
        super.onUpgrade(db, old, newVersion)
        // After a failed move, the loader runs once the database is open (init), and its errors
        // are sent as crash reports.
        reloadOnOpen = failedToMove
    }

    /**
     * Sends each error the loader reports as a crash report event.
     */
    private object ErrorLogger : Callback<Throwable>
    {
        override fun call(value: Throwable)
        {
            CrashReport.of(value).event.send()
        }
    }

    companion object {

        /**
         * Created once. Later init calls do nothing, even with another context.
         */
        private var instance : DatabaseImplCache? = null

        private var reloadOnOpen = false

        fun init(context: Context) {
            if (instance == null) {
                // The application context is kept because it lives as long as the singleton.
                instance = DatabaseImplCache(context.applicationContext)
                if (reloadOnOpen) {
                    // The flag is cleared before loading, so the load is only started once per
                    // flag set.
                    reloadOnOpen = false
                    (DressingRegistry.loader() as DefaultLoader).load(Optional.absent(), ErrorLogger)
                }
            }
        }
    }

}
