package app.controllers.catalog

import android.content.Context
import androidx.fragment.app.FragmentManager
import app.navigation.BaseNavigation
import com.talrerel.quadenix.android.interfaces.controllers.ControllerBase

/** Gives a fragment navigation its fragment manager, null while there is none. */
interface FragmentManagerHost : BaseNavigation.FragmentManagerProvider {
    fun fragmentManager(): FragmentManager?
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
