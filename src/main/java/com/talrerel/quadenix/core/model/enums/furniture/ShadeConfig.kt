package com.talrerel.quadenix.core.model.enums.furniture

/**
 * How a furniture's shades are configured.
 */
enum class ShadeConfig(val canDisplayMainShadeButton: Boolean, val isThemeConfigurable: Boolean = false) {
    NO_CONFIG(false)
}
