package com.talrerel.quadenix.core.controller.controllers.project

import app.storage.cart.ProjectStorage
import app.wrap.AppContext
import com.talrerel.quadenix.core.model.objects.runtime.Project
import io.reactivex.functions.Action

/** Saves projects for the user. */
class ProjectEditorImpl {
    /** Saves the project among the user's projects, or as the hidden main project; then runs onSaved. */
    fun save(project: Project, hiddenMainProject: Boolean, onSaved: Action?) {
        if (!hiddenMainProject) project.setSavedForUser()
        AppContext.itemManager().configure(project, null, ProjectStorage.SaveOptions(hiddenMainProject))
        onSaved?.run()
    }
}
