package com.talrerel.quadenix.android.util

import android.content.Context
import android.graphics.Color
import android.widget.ImageView
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat

fun getColorCompat(context: Context, @ColorRes color: Int) = ContextCompat.getColor(context, color)

/** A loaded image no longer shows the background colour that stood in for it. */
fun onImageLoaded(view: ImageView) {
    view.setBackgroundColor(Color.TRANSPARENT)
}
