package com.talrerel.quadenix.core.model.enums.cart

/**
 * The fields of the sender's form.
 */
enum class SenderFormField {
    PHONE, FIRST_NAME, LAST_NAME, EMAIL, PROJECT_NAME, STREET, ZIPCODE, CITY, ROOM_SURFACE
}
