package com.talrerel.quadenix.core.model.objects.server.upload

/**
 * A quote request: its sendables in one map, each under its attribute name. The maps of the lists
 * sharing a name are gathered in one list.
 */
open class Quote(private val sendables: List<Sendable>) {
    open fun toSimpleMap(): MutableMap<String, Any> {
        val map = LinkedHashMap<String, Any>()
        for (sendable in sendables) {
            when (sendable) {
                is SendableList -> {
                    @Suppress("UNCHECKED_CAST")
                    val list = map.getOrPut(sendable.attributeName()) { ArrayList<Map<String, Any>>() } as MutableList<Map<String, Any>>
                    list.addAll(sendable.toSimpleMaps())
                }
                is SendableObject -> map[sendable.attributeName()] = sendable.toSimpleMap()
            }
        }
        return map
    }
}
