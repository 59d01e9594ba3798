package com.talrerel.quadenix.android.util.views

import android.content.Context
import android.util.AttributeSet
import android.graphics.drawable.Drawable
import androidx.appcompat.widget.AppCompatImageView
import com.bumptech.glide.RequestBuilder

/**
 * The app's image view: photos fit inside it unless a subclass says otherwise.
 */
open class TalrerelImageView : AppCompatImageView {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    protected fun initializeImageView() {
        scaleType = ScaleType.FIT_CENTER
    }

    /** Shows the image the request loads. */
    fun set(request: RequestBuilder<Drawable>) {
        request.into(this)
    }
}
