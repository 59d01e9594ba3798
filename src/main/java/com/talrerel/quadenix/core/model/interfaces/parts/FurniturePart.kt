package com.talrerel.quadenix.core.model.interfaces.parts

import com.google.common.base.Optional
import com.talrerel.quadenix.core.model.objects.server.Photo
import com.talrerel.quadenix.core.model.enums.enums_3d.ModelType

/**
 * A part that can be put on a furniture: a shade or an accessory.
 */
interface FurniturePart {
    fun partType(): ModelType

    fun id(): Long

    fun reference(): String

    fun name(): String

    fun family(): Optional<String>

    fun photo(): Optional<Photo>
}
