package com.talrerel.quadenix.core.model.enums.enums_3d

/**
 * Kinds of furniture parts.
 */
@Suppress("EnumEntryName")
enum class ModelType {
    shade,
    accessory
}
