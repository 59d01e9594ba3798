package com.talrerel.quadenix.android.activities

import android.content.Intent
import android.os.Bundle
import app.home.buttons.HomeFragment
import com.talrerel.quadenix.android.optimumambiance.R

/**
 * The main screen: shows the screen chosen in the drawer, the home screen first.
 */
class MainActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) {
            show(drawerItemOf(intent))
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        show(drawerItemOf(intent))
    }

    override fun onDrawerItemSelected(item: DrawerItem) = show(item)

    private fun show(item: DrawerItem) {
        setTitle(item.label)
        val screen = when (item) {
            DrawerItem.HOME -> HomeFragment()
        }
        supportFragmentManager.beginTransaction().replace(R.id.content_frame, screen).commit()
    }

    private fun drawerItemOf(intent: Intent) =
        intent.getStringExtra(EXTRA_DRAWER_ITEM)?.let(DrawerItem::valueOf) ?: DrawerItem.HOME

    companion object {
        const val EXTRA_DRAWER_ITEM = "DRAWER_ITEM"
    }
}
