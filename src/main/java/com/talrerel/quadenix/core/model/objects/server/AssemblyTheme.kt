package com.talrerel.quadenix.core.model.objects.server

import java.math.BigDecimal

/**
 * A theme of accessories: accessories of an assembly applied together.
 */
class AssemblyTheme(id: Long, name: String, reference: String?, family: String?, links: List<Accessory>, price: BigDecimal?) :
    BaseTheme<Accessory>(id, name, reference, family, links, price)
