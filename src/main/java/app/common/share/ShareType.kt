package app.common.share

/** The ways a project is shared or sent. */
enum class ShareType {
    CART,
    CONNECTOR,
    FURNITURE_LINK,
    MAIL,
    MAIL_WITH_PDF,
    QUOTE_FORM_WITH_PDF,
    PRINT,
    QUOTE_FORM,
    SPI_FORM,
    WEBVIEW_FORM
}
