package testsupport

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.common.base.Optional
import com.talrerel.quadenix.android.activities.BaseActivity
import com.talrerel.quadenix.android.activities.MainActivity
import com.talrerel.quadenix.android.activities.splashscreen.SplashScreenActivity.SplashscreenDownloadMode
import com.talrerel.quadenix.core.controller.utils.ConfiguratorNavigation
import com.talrerel.quadenix.core.controller.utils.SubscriptionHelper
import com.vendor.suite.android.activities.ConfiguratorActivity
import io.reactivex.functions.Consumer
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import quadenix.core.controller.states.ProjectState
import java.time.Duration

/** The configurator opened from the main activity, as "Display in 3D" opens it, on the sample catalogue. */
object Configurator {
    lateinit var main: ActivityController<MainActivity>

    fun idle() = repeat(5) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        Thread.sleep(10)
    }

    /** The main activity (opened on the link, if any) asks for the furniture (or the saved project) in 3D; the configurator it starts. */
    fun open(furnitureId: Long? = 101, link: Uri? = null, projectId: () -> Long? = { null }): ActivityController<ConfiguratorActivity> {
        val start = Catalogue.start(SplashscreenDownloadMode.REQUIRED)
        main = Robolectric.buildActivity(MainActivity::class.java, Intent(start).putExtra(MainActivity.EXTRA_DRAWER_ITEM, BaseActivity.DrawerItem.HOME.name).setData(link)).setup()
        idle()
        ConfiguratorNavigation.loadProject(SubscriptionHelper(), furnitureId, Optional.fromNullable(projectId()), ProjectState.LoadMode.CLEAN_LOAD_CONFIG, Consumer { throw it })
        val intent = generateSequence { shadowOf(main.get()).nextStartedActivity }.first { it.component?.className == ConfiguratorActivity::class.java.name }
        return Robolectric.buildActivity(ConfiguratorActivity::class.java, intent).setup().also { idle() }
    }

    /** The texts of the view and its children, the hidden ones left out. */
    fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** The visible button with this text: the text's view, or the clickable item that holds it. */
    fun button(view: View, text: String): View = when {
        view.visibility != View.VISIBLE -> null
        view is TextView -> view.takeIf { it.text.toString() == text }?.let { found ->
            generateSequence<View>(found) { it.parent as? View }.firstOrNull { it.isClickable } ?: found
        }
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { runCatching { button(view.getChildAt(it), text) }.getOrNull() }
        else -> null
    } ?: throw NoSuchElementException(text)
}
