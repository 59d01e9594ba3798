package com.talrerel.quadenix.core.model.objects.runtime

import com.talrerel.quadenix.core.model.objects.server.BaseTheme
import java.io.Serializable

/**
 * The theme chosen for a configuration's shades or accessories, if any.
 */
class ThemeInstance<T : BaseTheme<*>>(private val theme: T?) : Serializable {
    fun theme(): T? = theme

    /** Whether a theme is chosen that is sold at its own price. */
    fun hasThemeWithPrice() = theme?.useThemePrice() == true
}
