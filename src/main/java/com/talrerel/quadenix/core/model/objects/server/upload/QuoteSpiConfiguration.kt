/*
 * Describes one configuration as a single product map under "products", with the quantity fixed at
 * 1. Prices are split into an amount without ecotax and the ecotax itself, both for the bare
 * furniture and for the whole configuration. Accessories and shades pass through shouldDisplayPart
 * and become part maps through getPartMap. Each part map names the target the part belongs to.
 */
package com.talrerel.quadenix.core.model.objects.server.upload

import com.talrerel.quadenix.core.model.objects.runtime.Configuration
import com.talrerel.quadenix.core.model.objects.server.Accessory
import com.talrerel.quadenix.core.model.objects.server.BasePart
import java.math.BigDecimal

class QuoteSpiConfiguration(configuration: Configuration) : ConfigurationQuote(configuration, 1) {
    override fun attributeName(): String {
        return "products"
    }

    override fun toSimpleMaps(): List<MutableMap<String, Any>> {
        val productMap = LinkedHashMap<String, Any>()
        productMap["reference"] = configuration.reference()
        productMap["name"] = configuration.name()
        productMap["quantity"] = quantity

        // Photo du produit
        configuration.furniture().albumPhotos().firstOrNull()?.url()?.let {
            productMap["photo_url"] = it
        }

        // Prices
        val furniture = configuration.furniture()
        // A missing furniture ecotax or price counts as zero.
        val baseEcotax = furniture.ecotax().or(BigDecimal.ZERO)
        // A price of 100 with an ecotax of 2 gives a base_price of 98.
        productMap["base_price"] = priceWithoutEcotax(furniture.price().or(BigDecimal.ZERO), baseEcotax)
        productMap["base_ecotax"] = baseEcotax
        val totalEcotax = configuration.ecotax()
        productMap["total_price"] = priceWithoutEcotax(configuration.price(), totalEcotax)
        productMap["total_ecotax"] = totalEcotax

        // Accessories
        val accessories: MutableList<Map<String, Any>> = ArrayList()
        // The list is stored before it is filled, so an empty list is sent when no accessory is
        // shown.
        productMap["accessories"] = accessories
        for (accessory in configuration.accessories().values()) {
            if (shouldDisplayPart(accessory)) {
                accessories.add(getPartMap(configuration, accessory))
            }
        }

        // Shades
        val shades: MutableList<Map<String, Any>> = ArrayList()
        productMap["shades"] = shades
        for (shade in configuration.shades().values()) {
            if (shouldDisplayPart(shade)) {
                shades.add(getPartMap(configuration, shade))
            }
        }

        return listOf(productMap)
    }

    companion object {
        /**
         * The result is clamped at zero: a price of 1 with an ecotax of 3 gives 0, not -2. Callers
         * still send the ecotax unchanged.
         */
        private fun priceWithoutEcotax(price: BigDecimal, ecotax: BigDecimal): BigDecimal {
            var price = price
            price = price.subtract(ecotax)
            if (price < BigDecimal.ZERO) {
                price = BigDecimal.ZERO
            }
            return price
        }

        private fun shouldDisplayPart(part: BasePart<*>): Boolean {
            // A part whose parent target is overridable is shown even at zero price. Otherwise it
            // is shown only when its price is above zero. A part with no target counts as not
            // overridable.
            val isPermanentPrice = part.parentTarget().orNull()?.overridable() ?: false
            return isPermanentPrice || part.price() > BigDecimal.ZERO
        }

        private fun getPartMap(configuration: Configuration,
                               part: BasePart<*>): Map<String, Any> {
            val partMap = LinkedHashMap<String, Any>()
            partMap["reference"] = part.reference()
            partMap["name"] = part.name()

            // Photo
            part.photo().orNull()?.url()?.let {
                partMap["photo_url"] = it
            }

            // Prices
            val ecotax = part.ecotax()
            partMap["price"] = priceWithoutEcotax(part.price(), ecotax)
            partMap["ecotax"] = ecotax

            // Groupe associé
            val accessory = part.parentModifiable().orNull() as? Accessory
            val target = part.parentTarget().orNull()
            // A part with no target sends an empty name.
            val targetName = target?.name(configuration, accessory) ?: ""
            partMap["target"] = targetName
            return partMap
        }
    }
}
