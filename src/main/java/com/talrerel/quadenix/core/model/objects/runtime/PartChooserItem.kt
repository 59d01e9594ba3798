package com.talrerel.quadenix.core.model.objects.runtime

import com.talrerel.quadenix.core.model.interfaces.parts.FurniturePart
import com.talrerel.quadenix.core.model.objects.server.BaseTheme

/**
 * An item of a part chooser: a part, or a theme.
 */
class PartChooserItem private constructor(
    private val type: PartChooserItemType,
    private val part: FurniturePart?,
    private val theme: BaseTheme<*>?
) {
    constructor(part: FurniturePart) : this(PartChooserItemType.PART_ITEM, part, null)

    constructor(theme: BaseTheme<*>) : this(PartChooserItemType.THEME_ITEM, null, theme)

    fun type() = type

    fun part(): FurniturePart = part!!

    fun theme(): BaseTheme<*> = theme!!

    enum class PartChooserItemType { PART_ITEM, THEME_ITEM }
}
