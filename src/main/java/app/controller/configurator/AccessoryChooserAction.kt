/*
 * Opens the accessory editor for a picked chooser item, but only when the item is a part whose
 * type is accessory; any other item is ignored.
 */
package app.controller.configurator

import app.controller.configurator.ConfiguratorControllerExtension
import com.talrerel.quadenix.core.model.enums.enums_3d.ModelType
import com.talrerel.quadenix.core.model.objects.runtime.PartChooserItem
import com.talrerel.quadenix.core.model.objects.server.Accessory

internal class AccessoryChooserAction internal constructor(private val item: PartChooserItem) :
    (AppComponent) -> Unit {
    override fun invoke(owner: AppComponent) {
        // Both checks must pass before the cast below, because only an accessory-typed part can be
        // treated as an Accessory.
        if (item.type() == PartChooserItem.PartChooserItemType.PART_ITEM
            && item.part().partType() == ModelType.accessory
        ) {
            val accessory = item.part() as Accessory
            (ConfiguratorControllerExtension.get() as AppComponent)
                .openAccessory(accessory.configuration().instanceId(), accessory, false)
        }
    }
}
