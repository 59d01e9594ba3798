/*
 * Turns one configuration into a one-element list of maps filed under "furnitures", holding the
 * reference, the furniture id, the given quantity, a text description and the configuration price.
 * The description has one "name : value" line for each dimension X, Y and Z that the furniture
 * has, using the catalog's dimension names. The collection's technical information, if any, is
 * appended after those lines.
 */
package com.talrerel.quadenix.core.model.objects.server.upload

import com.talrerel.quadenix.core.model.objects.runtime.Configuration

class QuoteFurnitureByReference(configuration: Configuration, quantity: Long) : ConfigurationQuote(configuration, quantity) {
    override fun attributeName(): String {
        return "furnitures"
    }

    override fun toSimpleMaps(): List<MutableMap<String, Any>> {
        val furnitureList = ArrayList<MutableMap<String, Any>>()
        val furnitureMap = mutableMapOf<String, Any>()
        // The map is added to the list before it is filled, so every later put still shows up in
        // the returned list.
        furnitureList.add(furnitureMap)
        furnitureMap["reference"] = configuration.reference()
        furnitureMap["id"] = configuration.furniture().id()
        furnitureMap["quantity"] = quantity

        // Description (nombreuses informations rassemblées en un seul champs)
        val sb = StringBuilder(400)
        // Dimension
        if (configuration.furniture().hasX()) {
            // requireCatalog is only called when a dimension exists. With X and Z only, the text
            // starts "<x name> : <x>\n<z name> : <z>\n".
            sb.append(configuration.requireCatalog().xDimensionName())
            sb.append(" : ")
            sb.append(configuration.furniture().getXAsString(true))
            sb.append('\n')
        }
        if (configuration.furniture().hasY()) {
            sb.append(configuration.requireCatalog().yDimensionName())
            sb.append(" : ")
            sb.append(configuration.furniture().getYAsString(true))
            sb.append('\n')
        }
        if (configuration.furniture().hasZ()) {
            sb.append(configuration.requireCatalog().zDimensionName())
            sb.append(" : ")
            sb.append(configuration.furniture().getZAsString(true))
            sb.append('\n')
        }

        // Technical infos
        if (configuration.hasCollection()) {
            // Collection dédiée -> on récupère directement les infos
            if (configuration.collection().get().technicalInformation().isPresent()) {
                // Technical information is appended as is, with no newline after it.
                sb.append(configuration.collection().get().technicalInformation()
                    .get())
            }
        }
        // With no dimension and no technical information, the description is an empty string.
        furnitureMap["description"] = sb.toString()
        furnitureMap["price"] = configuration.price()
        return furnitureList
    }
}
