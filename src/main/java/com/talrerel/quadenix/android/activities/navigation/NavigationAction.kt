package com.talrerel.quadenix.android.activities.navigation

/** What the toolbar's navigation button does: open the drawer, or go back. */
enum class NavigationAction { DRAWER, BACK }
