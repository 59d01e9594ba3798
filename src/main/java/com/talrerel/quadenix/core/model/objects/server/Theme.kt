package com.talrerel.quadenix.core.model.objects.server

import java.math.BigDecimal

/**
 * A theme of shades: shades of a dressing applied together.
 */
class Theme(id: Long, name: String, reference: String?, family: String?, links: List<Shade>, price: BigDecimal?) :
    BaseTheme<Shade>(id, name, reference, family, links, price)
