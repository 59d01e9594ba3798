package com.talrerel.quadenix.android.util

import android.content.Context
import androidx.annotation.ColorRes

/** The app's colours from their resources. */
object ColorHelper {
    fun getColor(context: Context, @ColorRes color: Int) = context.getColor(color)
}
