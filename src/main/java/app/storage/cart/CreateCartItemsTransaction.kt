package app.storage.cart

import com.google.common.base.Optional
import com.talrerel.quadenix.core.model.objects.runtime.Project
import com.talrerel.quadenix.core.model.objects.runtime.views.project.RecapViewsByProject
import kotlin.jvm.internal.Ref

/**
 * Puts recap views in the cart, linked to a saved project: the existing project given, else a
 * new copy of each view's project, kept out of the user's project list. With an editable copy, the
 * cart gets a copy of the existing project, and the existing project (else the views'), which the
 * user goes on editing apart, is handed to [onProject].
 */
internal class CreateCartItemsTransaction(
    private val storage: CartStorage,
    private val views: List<RecapViewsByProject>,
    private val existingProject: Optional<Project>,
    private val createEditableCopy: Boolean,
    private val onProject: (Project) -> Unit
) : () -> Unit {

    override fun invoke() {
        val byProject = views.map { RecapViewsByProject(projectFor(it.project()), it.items()) }
        CartSaveAction(CartSaveData(byProject, null, ProjectStorage.SaveOptions(), storage), Ref.ObjectRef()).invoke()
        if (createEditableCopy) views.lastOrNull()?.let { onProject(existingProject.or(it.project())) }
    }

    private fun projectFor(viewsProject: Project): Project {
        if (existingProject.isPresent && !createEditableCopy) return existingProject.get()
        val copy = Project()
        (if (existingProject.isPresent) existingProject.get() else viewsProject).copyIn(copy)
        copy.prepareForCreation(false, true, true)
        return copy
    }
}
