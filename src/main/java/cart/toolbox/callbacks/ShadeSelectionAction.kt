/*
 * Adapts a category and shade pair to the shade selector from CoreServices.instance, passing both
 * unchanged to selectShade.
 */
package cart.toolbox.callbacks

import com.talrerel.quadenix.core.model.objects.server.Shade
import com.talrerel.quadenix.core.model.objects.server.ShadeCategory
import com.talrerel.quadenix.core.services.CoreServices

object ShadeSelectionAction : (ShadeCategory, Shade) -> Unit {
    override fun invoke(category: ShadeCategory, shade: Shade) {
        CoreServices.instance.shadeSelector().selectShade(category, shade)
    }
}
