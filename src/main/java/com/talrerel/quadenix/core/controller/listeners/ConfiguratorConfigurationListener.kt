package com.talrerel.quadenix.core.controller.listeners

import com.talrerel.quadenix.core.controller.states.ConfiguratorState.ItemLoadingProgress
import com.talrerel.quadenix.core.model.objects.server.Accessory

/**
 * Told by the configurator of the changes of its configurations: an item placed, an accessory
 * removed or chosen for its shades.
 */
interface ConfiguratorConfigurationListener {
    fun onItemLoadingStateChanged(newProgress: ItemLoadingProgress)

    fun displayShadesForAccessory(accessory: Accessory)

    fun onAccessoryRemoved(configurationInstanceId: Long, accessory: Accessory)

    fun updateShadesForAccessory(accessory: Accessory)
}
