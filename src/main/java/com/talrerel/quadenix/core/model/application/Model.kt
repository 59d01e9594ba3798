package com.talrerel.quadenix.core.model.application

import app.analytics.AppHolder

/**
 * Entry to the model services of the installed app implementation.
 */
object Model {
    @JvmStatic
    fun instance(): ModelApp = AppHolder.app.model

    @JvmStatic
    fun files(): FileApp = AppHolder.app.files
}
