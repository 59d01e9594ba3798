/*
 * Describes one search field of the projects panel; as a data class, two fields are equal only
 * when type, search type, index and predefined field all are.
 */
package com.talrerel.quadenix.core.model.objects.runtime.search.generic.projects

import com.google.common.base.Optional
import com.talrerel.quadenix.core.model.enums.fields.FieldSearchType
import com.talrerel.quadenix.core.model.enums.fields.FieldType
import com.talrerel.quadenix.core.model.enums.project.SearchField
import com.talrerel.quadenix.core.model.objects.runtime.search.generic.Field

/** A field the projects are searched by, at its place among the panel's fields. */
data class ProjectField(val type: FieldType, val searchType: FieldSearchType, val index: Long, val predefined: Optional<SearchField>) : Field {
    companion object {
        /**
         * Builds the same value as the constructor, adding no checks or defaults.
         */
        fun from(type: FieldType, searchType: FieldSearchType, index: Long, predefined: Optional<SearchField>) =
            ProjectField(type, searchType, index, predefined)
    }
}
