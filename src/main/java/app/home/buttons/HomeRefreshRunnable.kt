package app.home.buttons

import j1.c.h0.a

class HomeRefreshRunnable(val holder: HomeFragmentHolder) : a {
    override fun run() {
        // Reads holder.fragment when run, not when constructed.
        HomeFragment.refreshViews(holder.fragment)
    }
}
