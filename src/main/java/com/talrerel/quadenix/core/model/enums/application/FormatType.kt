package com.talrerel.quadenix.core.model.enums.application

/**
 * Text formats of ModelApp.formatText; the email variants are for texts sent by mail.
 */
enum class FormatType {
    BOLD,
    BOLD_EMAIL,
    ITALIC,
    ITALIC_EMAIL
}
