package com.talrerel.quadenix.core.model.objects.runtime

import com.talrerel.quadenix.android.interfaces.controllers.catalog.CatalogControllerParametric.ParametricData
import com.talrerel.quadenix.core.model.enums.furniture.ParametricType
import java.io.Serializable

/**
 * What the parametric steps of a niche category chose for a configuration: the parametric range
 * and the values (dimensions, door count or door size).
 */
class ParametricInformation(val type: ParametricType, val data: ParametricData) : Serializable {
    /** The chosen dimensions in millimetres; 0 when not chosen. */
    val width: Float
        get() = data[ParametricData.BigDecimals.WIDTH]?.toFloat() ?: 0f

    val height: Float
        get() = data[ParametricData.BigDecimals.HEIGHT]?.toFloat() ?: 0f

    val depth: Float
        get() = data[ParametricData.BigDecimals.DEPTH]?.toFloat() ?: 0f

    /** The chosen number of doors; 0 when not chosen. */
    val doorPanelCount: Int
        get() = data[ParametricData.Integers.ITEM_COUNT] ?: 0
}
