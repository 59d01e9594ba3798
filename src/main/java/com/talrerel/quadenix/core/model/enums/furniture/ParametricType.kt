package com.talrerel.quadenix.core.model.enums.furniture

/** The parametric range a niche furniture is configured in. */
enum class ParametricType { OPTIMUM_CLASSIC, OPTIMUM_OPTISSIME }
