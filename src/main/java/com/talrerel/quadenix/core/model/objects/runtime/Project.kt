package com.talrerel.quadenix.core.model.objects.runtime

import com.google.common.base.Optional
import java.io.Serializable
import java.math.BigDecimal

/**
 * A project: its furniture configurations, the environment (room or captures) they stand in, and
 * its name, photo and tags. Its id is the database one, once saved.
 */
class Project : Serializable {
    private var id: Long? = null
    private var name: String? = null
    private var photo: String? = null
    private var savedForUser = false

    /** A deleted project leaves the user's list; the cart may still hold it. */
    var archived = false
    private val tags = ArrayList<LocalTag>()
    private val configurations = ArrayList<Configuration>()
    private val environment = Environment()

    fun id() = id

    fun setId(id: Long?) {
        this.id = id
    }

    fun name() = name

    fun setName(name: String?) {
        this.name = name
    }

    /** The path of the project's photo. */
    fun photo(): Optional<String> = Optional.fromNullable(photo)

    fun setPhoto(photo: Optional<String>) {
        this.photo = photo.orNull()
    }

    /** Whether the user saved the project under a name. */
    val isSavedForUser: Boolean
        get() = savedForUser

    fun setSavedForUser() {
        savedForUser = true
    }

    fun tags(): MutableList<LocalTag> = tags

    fun tagsOfCategory(category: LocalTag.ProjectTagCategory): List<LocalTag> = tags.filter { it.category == category }

    /** Replaces the tags of a category by the given one, or removes them. */
    fun replaceUniqueTagOfCategory(tag: Optional<String>, category: LocalTag.ProjectTagCategory) {
        tags.removeAll { it.category == category }
        if (tag.isPresent) tags.add(LocalTag(tag.get(), category))
    }

    fun environment() = environment

    /** The furniture configurations, the room's aside. */
    fun basicConfigurations(): List<Configuration> = configurations

    /** The price of its furniture configurations, before the catalogue's coefficient. */
    val totalPrice: BigDecimal
        get() = configurations.fold(BigDecimal.ZERO) { total, configuration -> total.add(configuration.price()) }

    /** The ecotax of its furniture configurations. */
    val totalEcotax: BigDecimal
        get() = configurations.fold(BigDecimal.ZERO) { total, configuration -> total.add(configuration.ecotax()) }

    /** The furniture configurations, then the room's, hidden or not. */
    fun allConfigurations(): Collection<Configuration> =
        configurations + listOfNotNull(environment.roomOrNull()?.configuration())

    /** The room's configuration, unless hidden and not asked for. */
    fun roomConfiguration(includeHidden: Boolean): Optional<Configuration> =
        Optional.fromNullable(environment.roomOrNull()?.takeIf { includeHidden || it.isVisible }?.configuration())

    fun hasHiddenRoomConfiguration() = environment.roomOrNull()?.isVisible == false

    fun hideRoomConfiguration() {
        environment.roomOrNull()?.isVisible = false
    }

    fun getConfiguration(instanceId: Long, includeRoom: Boolean): Optional<Configuration> =
        Optional.fromNullable(
            (if (includeRoom) allConfigurations() else configurations).firstOrNull { it.instanceId() == instanceId }
        )

    /** The configuration with this database id. */
    fun getConfigurationByDBId(id: Long): Optional<Configuration> =
        Optional.fromNullable(allConfigurations().firstOrNull { it.id == id })

    /** Adds a configuration, a room's in place of the room; gives its instance id. */
    fun addConfiguration(configuration: Configuration): Long {
        if (configuration.isRoom) {
            environment.setRoom(Environment.Room(configuration))
        } else {
            configurations.add(configuration)
        }
        return configuration.instanceId()
    }

    fun addConfigurations(configurations: Collection<Configuration>) = configurations.forEach(::addConfiguration)

    fun removeConfiguration(instanceId: Long) {
        if (environment.roomOrNull()?.configuration()?.instanceId() == instanceId) {
            environment.setRoom(null)
        } else {
            configurations.removeAll { it.instanceId() == instanceId }
        }
    }

    /** Gives the configurations to add new instance ids, so they don't clash with this project's. */
    fun prepareConfigurationsToAdd(toAdd: List<Configuration>) = toAdd.forEach(Configuration::renewInstanceId)

    /** Removes the configurations and the environment; without [keepInfo], the id, name, photo and tags too. */
    fun clear(keepInfo: Boolean) {
        configurations.clear()
        environment.clear()
        if (!keepInfo) {
            id = null
            name = null
            photo = null
            savedForUser = false
            tags.clear()
        }
    }

    /**
     * Makes this a new, unsaved project: from scratch it has no configurations nor environment;
     * the tags and photo go unless kept.
     */
    fun prepareForCreation(fromScratch: Boolean, keepTags: Boolean, keepPhoto: Boolean) {
        id = null
        savedForUser = false
        configurations.forEach { it.setId(null) }
        if (fromScratch) {
            configurations.clear()
            environment.clear()
        }
        if (!keepTags) tags.clear()
        if (!keepPhoto) photo = null
    }

    /** Copies this project into the target, configurations included. */
    fun copyIn(target: Project) {
        target.id = id
        target.name = name
        target.photo = photo
        target.savedForUser = savedForUser
        target.tags.clear()
        target.tags.addAll(tags)
        target.configurations.clear()
        configurations.mapTo(target.configurations, Configuration::copy)
        environment.copyIn(target.environment)
    }
}
