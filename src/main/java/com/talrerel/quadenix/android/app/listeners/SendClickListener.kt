package com.talrerel.quadenix.android.app.listeners

import android.view.View
import com.talrerel.quadenix.android.interfaces.activities.cart.CartListener
import com.talrerel.quadenix.android.util.DirectSenderConfig

/** The Send button: the screen's sender sends with the app's main sender. */
class SendClickListener(private val listener: CartListener) : View.OnClickListener {
    override fun onClick(view: View) {
        listener.linkedSender()?.send(DirectSenderConfig.mainSender(view.context)!!)
    }
}
