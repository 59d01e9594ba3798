package com.talrerel.quadenix.core.controller.main.sending

/**
 * How a selection is sent: an e-mail, the quote web form, a quote to the SPI server, or the links
 * of its furniture shared.
 */
enum class SenderType { MAIL, WEB_FORM, QUOTE_SPI, FURNITURE_LINK }
