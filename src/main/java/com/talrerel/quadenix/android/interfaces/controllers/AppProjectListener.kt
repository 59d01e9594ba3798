package com.talrerel.quadenix.android.interfaces.controllers

import com.talrerel.quadenix.core.model.objects.runtime.Project

/** Told when the user's projects are loaded or deleted. */
interface AppProjectListener {
    /** The projects, or the search's results, are loaded. */
    fun onProjectListReady(forSearch: Boolean)

    fun onProjectDeleted(deletedProject: Project)

    fun onAllProjectsDeleted()
}
