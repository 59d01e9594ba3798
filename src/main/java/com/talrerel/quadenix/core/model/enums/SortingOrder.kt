package com.talrerel.quadenix.core.model.enums

/** The order a list of the catalogue is shown in. */
enum class SortingOrder { POSITION, NAME_ASC, NAME_DSC, PRICE_ASC, PRICE_DSC, FAMILY_ASC, FAMILY_DSC }
