package com.talrerel.quadenix.android.interfaces.controllers

import com.talrerel.quadenix.core.controller.main.sending.SenderType
import com.talrerel.quadenix.core.model.objects.runtime.views.project.ProjectRecapView

/** Sends the cart, or other items, with a sender. */
interface SenderController {
    fun send(type: SenderType)

    fun send(type: SenderType, items: List<ProjectRecapView>)
}
