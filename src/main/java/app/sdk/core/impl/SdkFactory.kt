/*
 * Builds the SDK's analytics listener, file, platform and model implementations, each sharing the
 * context the factory was given.
 */
package app.sdk.core.impl

import android.content.Context
import app.analytics.AppInterface
import com.talrerel.quadenix.core.model.application.FileApp

class SdkFactory(private val context : Context) : AppInterface
{
    override fun createAnalyticsListener() : AnalyticsListener = AnalyticsListener()
    override fun createSdkFile() : FileApp = SdkFileImpl(context)
    override fun createPlatform() : PlatformImpl = PlatformImpl(context)
    override fun createModelApp() : ModelAppImpl = ModelAppImpl(context)

    // Holds no resources, so closing does nothing.
    override fun close(){}
}
