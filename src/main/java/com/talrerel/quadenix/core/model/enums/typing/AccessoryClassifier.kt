package com.talrerel.quadenix.core.model.enums.typing

/** The kind of an accessory, as the server classifies it. */
object AccessoryClassifier {
    /** The classifier trimmed and lower-cased, null when blank. */
    @JvmStatic
    fun toCleanValue(value: String?): String? = value?.trim()?.lowercase()?.takeIf { it.isNotEmpty() }
}
