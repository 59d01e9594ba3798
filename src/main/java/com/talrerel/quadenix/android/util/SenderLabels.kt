/*
 * Maps each sender type, for a given action, to the string resource of its button label.
 */
package com.talrerel.quadenix.android.util

import android.content.Context
import com.talrerel.quadenix.android.optimumambiance.R
import com.talrerel.quadenix.core.controller.main.sending.SenderType

/** The labels of the senders' buttons. */
object SenderLabels {
    enum class Action { SEND }

    fun label(context: Context, type: SenderType, action: Action): String = when (action) {
        Action.SEND -> context.getString(
            when (type) {
                SenderType.MAIL -> R.string.send_by_mail
                SenderType.WEB_FORM -> R.string.send_web_form
                SenderType.QUOTE_SPI -> R.string.send_quote
                SenderType.FURNITURE_LINK -> R.string.send_furniture_link
            }
        )
    }
}
