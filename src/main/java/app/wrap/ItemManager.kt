package app.wrap

import app.storage.cart.ProjectStorage
import com.talrerel.quadenix.core.datalayer.DataLayer
import com.talrerel.quadenix.core.model.objects.runtime.Project

/**
 * The projects of the app: the one being configured, and the saved ones.
 */
class ItemManager {
    /** The project being configured. */
    var currentProject: Project? = null
        private set

    fun setProject(project: Project, showInConfigurator: Boolean) {
        currentProject = project
    }

    /** Saves the project (see ProjectStorage.save). */
    fun configure(project: Project, name: String?, options: ProjectStorage.SaveOptions): Project =
        DataLayer.projectStorage().save(project, name, options)

    fun projectById(id: Long): Project? = DataLayer.projectStorage().projectById(id)
}
