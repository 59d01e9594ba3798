package com.talrerel.quadenix.android.interfaces.activities.cart

import com.talrerel.quadenix.android.interfaces.controllers.SenderController

/** A screen showing the cart: told when it loads and when its items came. */
interface CartListener {
    /** The sender of what this screen shows. */
    fun linkedSender(): SenderController?

    fun onLoadingStarted()

    fun onCartDataChanged()
}
