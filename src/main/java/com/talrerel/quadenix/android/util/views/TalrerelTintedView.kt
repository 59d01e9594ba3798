package com.talrerel.quadenix.android.util.views

import android.content.res.ColorStateList

/** A view whose background, text and icons can be tinted. */
interface TalrerelTintedView {
    fun setBackgroundTint(colors: ColorStateList?)

    /** The colour of the text. */
    fun setTopColor(colors: ColorStateList?)

    /** The tint of the icons around the text. */
    fun setDrawableTint(colors: ColorStateList?)
}
