package com.talrerel.quadenix.core.model.enums.furniture

/** The rows of a furniture's datasheet, and the dividers between them. */
enum class FurnitureDescTabs { ALBUM, DETAILS, DETAILS_MORE, FULL_DESC, DIVIDER }
