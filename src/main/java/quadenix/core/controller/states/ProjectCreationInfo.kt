package quadenix.core.controller.states

/**
 * What the user gives when creating a project.
 */
class ProjectCreationInfo(
    val name: String?,
    val photo: String?,
    val customerName: String?,
    val userLogin: String?
)
