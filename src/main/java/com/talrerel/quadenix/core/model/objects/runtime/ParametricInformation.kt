package com.talrerel.quadenix.core.model.objects.runtime

import com.talrerel.quadenix.android.interfaces.controllers.catalog.CatalogControllerParametric.ParametricData
import com.talrerel.quadenix.core.model.enums.furniture.ParametricType
import java.io.Serializable

/**
 * What the parametric steps of a niche category chose for a configuration: the parametric range
 * and the values (dimensions, door count or door size).
 */
class ParametricInformation(val type: ParametricType, val data: ParametricData) : Serializable
