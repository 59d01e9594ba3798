package com.talrerel.quadenix.core.model.enums.api

/** The API the configurator's data comes from. */
enum class ApiMode { CLASSIC, HOME_BY_ME }
