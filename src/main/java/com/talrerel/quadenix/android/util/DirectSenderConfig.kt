package com.talrerel.quadenix.android.util

import android.content.Context
import com.talrerel.quadenix.android.optimumambiance.R
import com.talrerel.quadenix.core.controller.main.sending.SenderType
import sdk.preferences.Preferences

/** The senders the app offers. */
object DirectSenderConfig {
    /** The sender of the Send buttons: the "MAIN_SENDER" setting, else the main_sender resource; none when blank. */
    fun mainSender(context: Context): SenderType? =
        Preferences.instance.getString(context, "MAIN_SENDER").ifEmpty { context.getString(R.string.main_sender) }
            .takeIf { it.isNotBlank() }?.let(SenderType::valueOf)
}
