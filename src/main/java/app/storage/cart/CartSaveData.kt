package app.storage.cart

import com.talrerel.quadenix.core.model.objects.runtime.views.project.RecapViewsByProject

/**
 * What a cart save writes: the projects with their items, the name and options they are saved
 * with, and the storage written to.
 */
class CartSaveData(
    val projects: List<RecapViewsByProject>,
    val name: String?,
    val options: ProjectStorage.SaveOptions,
    val storage: BaseStorage
)
