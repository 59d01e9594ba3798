package com.talrerel.quadenix.android.interfaces.controllers

/** The bottom buttons of a navigation: updated for the current item, and the search button. */
interface NavigationButtonsListener<T> {
    fun updateButtons(currentItem: T)

    fun onSearchButtonClicked()
}
