package testsupport

import app.analytics.AppHolder
import app.analytics.ConfiguratorSettings
import app.configurator.ConfiguratorController
import app.tools.SingletonHolderWithInit
import com.talrerel.quadenix.android.util.DirectSenderConfig
import org.junit.After
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import sdk.Sdk

/**
 * A test of the running app. Robolectric starts a new Application for each test in one JVM, so the
 * Sdk and configurator singletons are dropped after each test for the next Application to create its own.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @After
    fun dropSdk() {
        SingletonHolderWithInit::class.java.getDeclaredField("instance").apply { isAccessible = true }.apply {
            set(Sdk, null)
            set(ConfiguratorController, null)
        }
        // the configurator's state outlives the test's activities: their views and controller go
        AppHolder.appComponent.viewHolder.views.clear()
        AppHolder.appComponent.errorDisplay = null
        AppHolder.appComponent.refreshListeners.clear()
        AppHolder.appComponent.configuratorState.run {
            chooserSections.clear()
            setAnimating(false)
        }
        DirectSenderConfig.style = null
        ConfiguratorSettings.current = null
    }
}
