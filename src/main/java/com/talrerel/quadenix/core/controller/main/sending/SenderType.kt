package com.talrerel.quadenix.core.controller.main.sending

/** How a selection is sent: an e-mail, the quote web form, or a quote to the SPI server. */
enum class SenderType { MAIL, WEB_FORM, QUOTE_SPI }
