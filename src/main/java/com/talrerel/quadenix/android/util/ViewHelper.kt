package com.talrerel.quadenix.android.util

import android.view.View
import android.widget.TextView

/** Small changes of the app's views. */
object ViewHelper {
    /** Shows the text, or hides the view when there is none. */
    fun setTextOrHide(view: TextView, text: CharSequence?) {
        view.text = text
        view.visibility = if (text.isNullOrEmpty()) View.GONE else View.VISIBLE
    }
}
