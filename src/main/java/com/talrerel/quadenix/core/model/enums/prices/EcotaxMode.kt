package com.talrerel.quadenix.core.model.enums.prices

/**
 * Whether the eco-tax is added to prices or already part of them.
 */
enum class EcotaxMode {
    TO_INCLUDE,
    ALREADY_INCLUDED
}
