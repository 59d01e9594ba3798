package com.talrerel.quadenix.core.model.enums.project

/**
 * Orders of the project list; the _INVERSED ones go the other way.
 */
enum class ProjectSorting {
    DATE,
    DATE_INVERSED,
    NAME,
    NAME_INVERSED,
    PRICE,
    PRICE_INVERSED
}
