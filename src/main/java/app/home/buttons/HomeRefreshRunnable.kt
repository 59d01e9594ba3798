/*
 * Rx Action that refreshes the holder's fragment views when it runs.
 */
package app.home.buttons

import io.reactivex.functions.Action

class HomeRefreshRunnable(val holder: HomeFragmentHolder) : Action {
    override fun run() {
        HomeFragment.refreshViews(holder.fragment)
    }
}
