package app.analytics

import com.talrerel.quadenix.core.model.application.FileApp
import com.talrerel.quadenix.core.model.application.ModelApp
import app.sdk.core.impl.PlatformImpl

/**
 * The app implementation handed to the Sdk: it builds the services the app runs on.
 */
interface AppInterface {
    fun createAnalyticsListener(): AnalyticsApp

    fun createSdkFile(): FileApp

    fun createPlatform(): PlatformImpl

    fun createModelApp(): ModelApp

    fun close()
}
