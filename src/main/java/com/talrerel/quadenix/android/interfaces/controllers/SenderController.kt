package com.talrerel.quadenix.android.interfaces.controllers

import com.talrerel.quadenix.core.controller.main.sending.SenderType

/** Sends the cart with a sender. */
interface SenderController {
    fun send(type: SenderType)
}
