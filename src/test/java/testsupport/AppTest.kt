package testsupport

import app.tools.SingletonHolderWithInit
import org.junit.After
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import sdk.Sdk

/**
 * A test of the running app. Robolectric starts a new Application for each test in one JVM, so the
 * Sdk singleton is dropped after each test for the next Application to create its own.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @After
    fun dropSdk() {
        SingletonHolderWithInit::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(Sdk, null)
    }
}
