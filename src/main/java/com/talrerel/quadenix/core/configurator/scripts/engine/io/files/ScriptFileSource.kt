/*
 * Runs named scenarios listed in a text file in the app's external files directory, or in its
 * internal files directory when external storage is unavailable. find wraps the file only when it
 * exists as a regular file. start then reads the file's names and builds every scenario for the
 * user's current collection, keyed by name. It passes the scenarios the file names, in file order,
 * to ScreenshotatorScenarios.run.
 */
package com.talrerel.quadenix.core.configurator.scripts.engine.io.files

import android.content.Context
import com.google.common.base.Optional
import com.talrerel.quadenix.android.activities.fragments.EmptyResultException
import com.talrerel.quadenix.android.activities.fragments.ScreenshotatorScenarios
import com.talrerel.quadenix.android.activities.fragments.UserCollection
import com.talrerel.quadenix.android.activities.fragments.UserEcolixStore
import com.talrerel.quadenix.android.activities.fragments.ScenarioServices
import com.vendor.android.sdk.core.SdkControllerImpl
import java.io.File

/**
 * A script of the debug panel, in the app's files: the names of the scenarios to run, one a line,
 * run in that order on the user's current collection.
 */
class ScriptFileSource private constructor(private val file: File) {

    /** Runs the script's scenarios in the configurator; nothing when the collection is empty. */
    fun start(context: Context?) {
        // The file is read again on each call, and trimming then filtering drops blank lines and
        // padding, so lines " a ", "" and "b" give [a, b].
        val names = file.readLines().map(String::trim).filter(String::isNotEmpty)
        try {
            // If this throws EmptyResultException, the outer catch ends start quietly and no
            // scenario runs.
            val collection = ScenarioServices.get(UserCollection::class.java).requestCurrentUserCollection()
            // A missing store is caught here on its own, so only the four scenarios that need it
            // are left out rather than the whole run.
            val store = try {
                ScenarioServices.get(UserEcolixStore::class.java).requestUserEcolixStore()
            } catch (e: EmptyResultException) {
                null
            }
            // associateBy keeps the last scenario for a repeated name, so scenarios built from the
            // store, appended last, would replace earlier ones with the same name.
            val scenarios = with(ScreenshotatorScenarios) {
                listOf(
                    reportPossibilities(collection), reportFurniture(collection, false), reportFurniture(collection, true), reportEcolix(collection),
                    exportModelsAll(collection), exportModelsCurrent(collection), exportModelsAccessoriesAll(collection),
                    exportModelsAccessoriesCurrent(collection), exportModelsFirstAccessoriesAll(collection),
                    exportModelsFirstAccessoriesCurrent(collection), exportProject(collection), photoAccessoriesAll(collection),
                    photoAccessoriesCurrent(collection), photoFirstAccessoriesAll(collection), photoFirstAccessoriesCurrent(collection),
                    photoFurnitureAll(collection), photoFurnitureCurrent(collection), photoThemesAll(collection), photoThemesCurrent(collection)
                ) + listOfNotNull(store).flatMap { listOf(
                    exportModelsPossibilitiesAll(collection, it), exportModelsPossibilitiesCurrent(collection, it),
                    photoPossibilitiesAll(collection, it), photoPossibilitiesCurrent(collection, it)
                ) }
            }.associateBy { it.name }
            // mapNotNull skips names with no scenario, and a name listed twice runs twice. Despite
            // the nullable parameter, a null context throws NullPointerException here, after the
            // file and services have already been read.
            ScreenshotatorScenarios.run(context!!, names.mapNotNull(scenarios::get))
        } catch (e: EmptyResultException) {
        }
    }

    /**
     * isAvailable answers false rather than throwing when the SDK has no bound activity.
     */
    companion object {
        private fun fileIn(context: Context) = File(context.getExternalFilesDir(null) ?: context.filesDir, "screenshotator.txt")

        /** The script, when the app's files hold one. */
        fun find(context: Context): Optional<ScriptFileSource> = Optional.fromNullable(fileIn(context).takeIf(File::isFile)?.let(::ScriptFileSource))

        /** Whether the configurator's activity finds a script. */
        fun isAvailable() = SdkControllerImpl.boundActivity()?.let { find(it).isPresent } == true
    }
}
