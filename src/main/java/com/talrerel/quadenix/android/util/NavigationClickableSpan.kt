package com.talrerel.quadenix.android.util

import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import com.talrerel.quadenix.android.interfaces.controllers.AppProjectController
import com.talrerel.quadenix.android.runtimeObjects.navigation.projects.ProjectNavigationItem

/** A level of a breadcrumb title: in its colours, it goes back to that level when tapped. */
class NavigationClickableSpan(
    private val controller: AppProjectController,
    private val item: ProjectNavigationItem,
    private val color: Int,
    private val pressedColor: Int
) : ClickableSpan() {
    private var pressed = false

    override fun onClick(widget: View) {
        pressed = true
        controller.state().navigation?.displayItem(item)
    }

    override fun updateDrawState(paint: TextPaint) {
        paint.color = if (pressed) pressedColor else color
        paint.isUnderlineText = true
    }
}
