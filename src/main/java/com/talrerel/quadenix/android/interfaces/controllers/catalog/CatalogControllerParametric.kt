package com.talrerel.quadenix.android.interfaces.controllers.catalog

import com.talrerel.quadenix.core.model.enums.furniture.ParametricType
import java.io.Serializable
import java.math.BigDecimal

/**
 * The parametric steps of the catalogue: the niche's dimensions and the door count chosen there.
 */
interface CatalogControllerParametric {

    /** The values chosen in the parametric steps; a value not chosen is null. */
    class ParametricData : Serializable {
        enum class BigDecimals { WIDTH, HEIGHT, DEPTH }

        enum class Integers { ITEM_COUNT, ITEM_WIDTH }

        var parametricType: ParametricType? = null
        private val bigDecimals = HashMap<BigDecimals, BigDecimal>()
        private val integers = HashMap<Integers, Int>()

        operator fun get(key: BigDecimals): BigDecimal? = bigDecimals[key]

        operator fun set(key: BigDecimals, value: BigDecimal?) {
            if (value == null) bigDecimals.remove(key) else bigDecimals[key] = value
        }

        operator fun get(key: Integers): Int? = integers[key]

        operator fun set(key: Integers, value: Int?) {
            if (value == null) integers.remove(key) else integers[key] = value
        }

        fun bigDecimal(key: BigDecimals) = get(key)

        fun getBigDecimal(key: BigDecimals) = get(key)

        fun integer(key: Integers) = get(key)

        fun setInteger(key: Integers, value: Int?) = set(key, value)
    }
}
