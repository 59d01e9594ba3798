/*
 * Lets chooser code refer to ChooserNavigationItem by the shorter name NavigationItem.
 */
package com.talrerel.quadenix.android.navigation.chooser.item

import com.talrerel.quadenix.android.runtimeObjects.navigation.choosers.ChooserNavigationItem

typealias NavigationItem = ChooserNavigationItem
