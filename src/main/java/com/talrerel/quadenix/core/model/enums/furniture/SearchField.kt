package com.talrerel.quadenix.core.model.enums.furniture

/** The furniture search fields the app knows. */
enum class SearchField { COLLECTION, DIMENSION_X, DIMENSION_Y, DIMENSION_Z, NAME, PROVIDER, REFERENCE, SIMPLE_SEARCH }
