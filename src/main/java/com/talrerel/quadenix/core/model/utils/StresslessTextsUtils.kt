package com.talrerel.quadenix.core.model.utils

import app.html.HtmlUtils
import com.talrerel.quadenix.core.model.objects.runtime.Configuration
import com.talrerel.quadenix.core.model.objects.server.Accessory

/**
 * The description cells of the Stressless recap, as HTML paragraphs: the name or description,
 * then the reference in the "pid" style; the furniture's name in the "main-item" style.
 */
object StresslessTextsUtils {
    /** The furniture's name and reference; null without furniture. */
    fun stresslessDescription(configuration: Configuration): String? =
        configuration.furniture()?.let { paragraph(it.name(), "main-item") + paragraph(it.reference(), "pid") }

    /** The accessory's description and reference; null when it has no description. */
    fun stresslessDescription(accessory: Accessory): String? =
        accessory.description()?.takeIf { it.isNotBlank() }?.let { paragraph(it, null) + paragraph(accessory.reference(), "pid") }

    private fun paragraph(text: String, cssClass: String?): String {
        val builder = StringBuilder(if (cssClass == null) "<p>" else "<p class=\"$cssClass\">")
        HtmlUtils.appendEscaped(builder, text, true)
        return builder.append("</p>").toString()
    }
}
