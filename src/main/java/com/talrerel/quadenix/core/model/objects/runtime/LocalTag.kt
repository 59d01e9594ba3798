package com.talrerel.quadenix.core.model.objects.runtime

import java.io.Serializable

/**
 * A tag of a project: its customer's name, its seller's login, or a keyword.
 */
data class LocalTag(val name: String, val category: ProjectTagCategory) : Serializable {
    enum class ProjectTagCategory { CUSTOMER_NAME, USER_LOGIN, CUSTOM }
}
