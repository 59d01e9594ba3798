package com.talrerel.quadenix.android.util

import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager

/** Hides the soft keyboard shown for the view's window; nothing without a view. */
fun hideKeyboard(view: View?) {
    view ?: return
    val inputMethods = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager ?: return
    inputMethods.hideSoftInputFromWindow(view.windowToken, 0)
}
