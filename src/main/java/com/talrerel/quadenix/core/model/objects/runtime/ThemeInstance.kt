package com.talrerel.quadenix.core.model.objects.runtime

import com.talrerel.quadenix.core.model.interfaces.Modifiable
import com.talrerel.quadenix.core.model.interfaces.parts.FurniturePart
import com.talrerel.quadenix.core.model.interfaces.parts.PartInstance
import com.talrerel.quadenix.core.model.objects.server.BaseTheme
import java.io.Serializable

/**
 * The theme chosen for a configuration's shades or accessories, if any.
 */
class ThemeInstance<T : BaseTheme<*>>(private val theme: T?, private val configuration: Configuration? = null) : Serializable {
    fun theme(): T? = theme

    /** Whether a theme is chosen that is sold at its own price. */
    fun hasThemeWithPrice() = theme?.useThemePrice() == true

    /**
     * A part chosen on its own ends the theme, unless the theme holds it; true when it ends one, the
     * theme's parts then being the configuration's own.
     */
    fun applyPart(part: FurniturePart): Boolean {
        if (theme == null || theme.links().any { it.id() == part.id() }) return false
        configuration?.endTheme(theme)
        return true
    }

    /** Takes away the configuration's part of this kind that fills the instance. */
    fun clearTarget(type: Modifiable.ModifiableType, instance: PartInstance) {
        configuration?.let { (if (type == Modifiable.ModifiableType.SHADES) it.shades() else it.accessories()).remove(instance) }
    }
}
