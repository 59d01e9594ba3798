package app.wrap

import app.storage.cart.ProjectStorage
import com.google.common.base.Optional
import com.talrerel.quadenix.core.datalayer.DataLayer
import com.talrerel.quadenix.core.model.enums.fields.FieldSearchType
import com.talrerel.quadenix.core.model.enums.furniture.SearchField
import com.talrerel.quadenix.core.model.objects.runtime.Project
import com.talrerel.quadenix.core.model.objects.runtime.search.generic.furnitures.FurnitureField
import com.talrerel.quadenix.core.model.objects.runtime.search.generic.furnitures.FurnitureFields
import com.talrerel.quadenix.core.model.objects.runtime.search.generic.furnitures.ProductSheetField
import com.talrerel.quadenix.core.model.objects.server.Catalog

/**
 * The projects of the app: the one being configured, and the saved ones; the fields the furniture
 * is searched by.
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

    /** The search fields of a catalogue's furniture: the simple search, then the advanced ones, its dimensions by its names for them. */
    fun fields(catalog: Catalog?): FurnitureFields {
        fun field(name: String, type: FieldSearchType, predefined: SearchField) = FurnitureField(ProductSheetField(name), type, Optional.of(predefined))
        return FurnitureFields(listOf(
            field("search", FieldSearchType.CONTAINS, SearchField.SIMPLE_SEARCH),
            field("name", FieldSearchType.CONTAINS, SearchField.NAME),
            field("reference", FieldSearchType.CONTAINS, SearchField.REFERENCE),
            field("provider", FieldSearchType.CONTAINS, SearchField.PROVIDER),
            field("collection", FieldSearchType.CONTAINS, SearchField.COLLECTION),
            field(catalog?.xDimensionName() ?: "Width", FieldSearchType.MINMAX, SearchField.DIMENSION_X),
            field(catalog?.yDimensionName() ?: "Height", FieldSearchType.MINMAX, SearchField.DIMENSION_Y),
            field(catalog?.zDimensionName() ?: "Depth", FieldSearchType.MINMAX, SearchField.DIMENSION_Z)
        ))
    }
}
