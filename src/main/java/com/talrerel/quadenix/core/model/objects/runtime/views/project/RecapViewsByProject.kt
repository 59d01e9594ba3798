/*
 * Pairs one project with its recap lines, returning both exactly as passed to the constructor.
 */
package com.talrerel.quadenix.core.model.objects.runtime.views.project

import com.talrerel.quadenix.core.model.objects.runtime.Project

/**
 * The recap lines of one project.
 */
class RecapViewsByProject(private val project: Project, private val items: List<ProjectRecapView>) {
    fun project() = project

    fun items() = items
}
