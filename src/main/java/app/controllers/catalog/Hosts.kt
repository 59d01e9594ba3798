package app.controllers.catalog

import android.content.Context
import androidx.fragment.app.FragmentManager
import app.navigation.BaseNavigation
import com.talrerel.quadenix.android.activities.fragments.BaseFragment
import com.talrerel.quadenix.android.interfaces.controllers.ControllerBase
import com.talrerel.quadenix.android.interfaces.controllers.catalog.CatalogController

/**
 * Gives a fragment navigation its fragment manager, null while there is none: the one of the
 * fragment that attached it, with its container, where the screens over the navigation show.
 */
interface FragmentManagerHost : BaseNavigation.FragmentManagerProvider {
    fun fragmentManager(): FragmentManager?

    fun attach(containerId: Int, placement: BaseFragment.DisplayMode, manager: FragmentManager)

    /** A catalogue's screen shows over the navigation; a navigation with none leaves these. */
    fun display(screen: CatalogController.Screen, animate: Boolean) {}

    fun remove(screen: CatalogController.Screen) {}
}

/** Where an error is shown: through the parent's controller. */
interface ErrorHost {
    val parent: Parent

    interface Parent {
        val controller: ControllerBase
    }
}

/** What an item selection is tracked for. */
interface SelectionController {
    fun context(): Context
}
