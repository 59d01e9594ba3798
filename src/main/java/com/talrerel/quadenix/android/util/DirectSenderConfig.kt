package com.talrerel.quadenix.android.util

import android.content.Context
import com.talrerel.quadenix.android.optimumambiance.R
import com.talrerel.quadenix.core.controller.main.sending.SenderType
import sdk.preferences.Preferences

/** The senders the app offers, and how the recap offers the sellers' list. */
object DirectSenderConfig {
    /** The sellers' list: not offered, offered, or as a link. */
    enum class Style { DISABLED, ENABLED, LINK }

    /** The style read from the resources, once read. */
    var style: Style? = null

    /** The sender of the Send buttons: the "MAIN_SENDER" setting, else the main_sender resource; none when blank. */
    fun mainSender(context: Context): SenderType? =
        Preferences.instance.getString(context, "MAIN_SENDER").ifEmpty { context.getString(R.string.main_sender) }
            .takeIf { it.isNotBlank() }?.let(SenderType::valueOf)

    /** The other sender of the recap: the "SECONDARY_SENDER" setting, else the secondary_sender resource; none when blank. */
    fun secondarySender(context: Context): SenderType? =
        Preferences.instance.getString(context, "SECONDARY_SENDER").ifEmpty { context.getString(R.string.secondary_sender) }
            .takeIf { it.isNotBlank() }?.let(SenderType::valueOf)
}
