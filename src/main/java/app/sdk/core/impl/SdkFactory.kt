package app.sdk.core.impl

import android.content.Context
import app.analytics.AnalyticsFactory

class SdkFactory(private val context : Context) : AnalyticsFactory
{
    override fun createAnalyticsListener() : AnalyticsListener = AnalyticsListener()
    override fun createSdkFile() : SdkFileImpl = SdkFileImpl(context)
    override fun createPlatform() : PlatformImpl = PlatformImpl(context)
    override fun createModelApp() : ModelAppImpl = ModelAppImpl(context)

    // Each call builds a new object; the factory holds nothing, so close has nothing to release.
    override fun close(){}
}
