package com.talrerel.quadenix.core.model.enums.project

/** What the projects are searched by: their name, their price, and their tags by category. */
enum class SearchField { NAME, PRICE, CUSTOMER, USER_LOGIN, CUSTOM_TAGS }
