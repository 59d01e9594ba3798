package com.talrerel.quadenix.core.model.objects.server

/**
 * A shortcut on a home slide, at a point of its photo (x and y from 0 to 1): what it opens and the
 * id of its target.
 */
class HomePageShortcut(
    private val id: Long,
    private val type: ShortcutType,
    private val targetId: Long?,
    private val targetReference: String?,
    private val x: Double,
    private val y: Double
) {
    enum class ShortcutType { CATEGORY, EXTERNAL_CATEGORY, WHITEPAGE, FURNITURE, QR_CODES, AR, NEXT_PAGE }

    fun id() = id

    fun type() = type

    fun targetId() = targetId

    /** The reference of an external category. */
    fun targetReference() = targetReference

    fun x() = x

    fun y() = y
}
