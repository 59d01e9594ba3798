package com.talrerel.quadenix.android.interfaces.dialogs

/** Told the label of the order picked in a sorting dialog. */
interface OnSortingValidated {
    fun onSortingValidated(sorting: String)
}
