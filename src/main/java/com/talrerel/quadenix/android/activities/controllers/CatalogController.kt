package com.talrerel.quadenix.android.activities.controllers

/** A controller that reads what it needs from the catalogue before it is ready. */
interface CatalogController {
    fun load()
}
