package com.talrerel.quadenix.core.model.objects.server

import app.wrap.AppContext
import com.google.common.base.Optional
import com.talrerel.quadenix.core.model.interfaces.parts.PartInstance
import com.talrerel.quadenix.core.model.objects.runtime.Configuration

/**
 * A place of a part that a shade or an accessory can go to. Targets sort by position, then id.
 */
abstract class BaseTarget(
    private val id: Long,
    private var overridable: Boolean,
    val isRemovable: Boolean,
    private val name: String = "",
    private val photo: Photo? = null,
    private val autoApplyEverywhere: Boolean = false,
    private val position: Int = 0
) : Comparable<BaseTarget> {
    fun id() = id

    /** Whether a configuration may change what it holds. */
    fun overridable() = overridable

    fun setOverridable(overridable: Boolean) {
        this.overridable = overridable
    }

    /** Its name in the configuration, on the given holder (null: the furniture). */
    @Suppress("UNUSED_PARAMETER")
    fun name(configuration: Configuration, holder: Accessory?): String = name

    fun photo(): Optional<Photo> = Optional.fromNullable(photo)

    /** Whether what is chosen for it goes to every target like it. */
    fun autoApplyEverywhere() = autoApplyEverywhere

    override fun compareTo(other: BaseTarget): Int = compareValuesBy(this, other, { it.position }, { it.id })

    override fun toString() = name

    companion object {
        /** Places by the name of their target, known from the database; with names, only targets so named. */
        internal fun groupByName(targets: List<PartInstance>, names: kotlin.collections.Collection<String>): Map<String, List<PartInstance>> =
            targets.groupBy { AppContext.instance().target(it.compatibility().targetId)?.name ?: "" }
                .filterKeys { names.isEmpty() || it in names }
    }
}
