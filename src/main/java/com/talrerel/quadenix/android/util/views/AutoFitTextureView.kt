package com.talrerel.quadenix.android.util.views

import android.content.Context
import android.util.AttributeSet
import android.view.TextureView

/** A texture view that keeps the aspect of the preview it shows, as large as its bounds allow. */
class AutoFitTextureView(context: Context, attrs: AttributeSet?) : TextureView(context, attrs) {
    private var previewWidth = 0
    private var previewHeight = 0

    fun setPreviewSize(width: Int, height: Int) {
        previewWidth = width
        previewHeight = height
        requestLayout()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)
        if (previewWidth == 0 || previewHeight == 0) return
        if (width.toLong() * previewHeight < height.toLong() * previewWidth) {
            setMeasuredDimension(width, (width.toLong() * previewHeight / previewWidth).toInt())
        } else {
            setMeasuredDimension((height.toLong() * previewWidth / previewHeight).toInt(), height)
        }
    }
}
