package com.talrerel.quadenix.android.interfaces.controllers

import com.talrerel.quadenix.core.model.objects.runtime.Configuration

/**
 * The recap of the configurator's project: its configurations, each selected or not, shown as a
 * list or as the details of one of them.
 */
interface RecapController : ControllerBase {

    /** What the recap shows. */
    enum class DisplayMode(private val list: Boolean, private val content: Boolean, private val backButton: Boolean) {
        /** No configuration. */
        EMPTY(false, false, false),
        /** The configurations, with the total of the selected ones. */
        LIST(true, true, false),
        /** The details of the only configuration. */
        DETAILS_SINGLE(false, true, false),
        /** The details of a configuration of the list; back returns to the list. */
        DETAILS_FROM_LIST(false, true, true);

        fun displayList() = list

        fun hasContent() = content

        fun displayBackButton() = backButton
    }

    /** The configurations, each with whether it is selected. */
    fun selection(): Map<Configuration, Boolean>
}
