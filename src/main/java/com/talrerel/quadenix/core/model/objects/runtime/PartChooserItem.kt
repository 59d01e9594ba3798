package com.talrerel.quadenix.core.model.objects.runtime

import com.google.common.base.Optional
import com.talrerel.quadenix.core.model.interfaces.Modifiable
import com.talrerel.quadenix.core.model.interfaces.parts.FurniturePart
import com.talrerel.quadenix.core.model.interfaces.parts.PartInstance
import com.talrerel.quadenix.core.model.objects.server.Accessory
import com.talrerel.quadenix.core.model.objects.server.BaseTheme

/**
 * An item of a section of a part chooser: a part, or a theme.
 */
class PartChooserItem private constructor(
    private val sectionNumber: Long,
    private val type: PartChooserItemType,
    private val part: FurniturePart?,
    private val theme: BaseTheme<*>?
) {
    constructor(sectionNumber: Int, part: FurniturePart) : this(sectionNumber.toLong(), PartChooserItemType.PART_ITEM, part, null)

    constructor(sectionNumber: Int, theme: BaseTheme<*>) : this(sectionNumber.toLong(), PartChooserItemType.THEME_ITEM, null, theme)

    /** The number of the chooser section it shows in. */
    fun sectionNumber() = sectionNumber

    /** The places of the configuration its section applies it to. */
    var instances: List<PartInstance> = emptyList()

    fun type() = type

    fun part(): FurniturePart = part!!

    fun theme(): BaseTheme<*> = theme!!

    /** Its part as one whose zones are read, when it is an accessory. */
    fun asOptionable(): Optional<Modifiable> = Optional.fromNullable(part as? Accessory)

    enum class PartChooserItemType { PART_ITEM, THEME_ITEM }
}
