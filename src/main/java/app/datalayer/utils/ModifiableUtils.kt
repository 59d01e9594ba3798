/*
 * Attaches targets to modifiables whose construction data is not yet ready. fill groups the
 * qualifying modifiables by container id and fileable id, and loads any missing per-container
 * override maps into the cache. It then walks the data query's rows, sets each overridable
 * target's flag from its container's overrides, and stores the target on every matching
 * modifiable. All extracted targets are then passed to the app context's target cache.
 */
package app.datalayer.utils

import app.wrap.AppContext
import app.database.query.QueryCursor as ResultCursor
import app.helpers.functions.BiFunction
import app.helpers.functions.Function
import app.helpers.functions.TriFunction
import com.google.common.cache.Cache
import com.talrerel.quadenix.core.model.interfaces.Modifiable
import com.talrerel.quadenix.core.model.objects.server.BaseTarget
import com.talrerel.quadenix.core.model.objects.server.Catalog

object ModifiableUtils {
    fun fill(input: ModifiableInput) {
        // Maps container id to fileable id to the modifiables that are waiting for targets from
        // that pair.
        val fileableToModifiables: MutableMap<Long, ModifiableByContainer> = LinkedHashMap()
        val fileableIds: MutableSet<Long> = LinkedHashSet()
        val containerIds: MutableSet<Long> = LinkedHashSet()
        // Only the first qualifying modifiable's link type is kept, and it is sent to dataQuery on
        // behalf of all of them.
        var linkType: String? = null
        for (modifiable in input.modifiables!!) {
            if (!modifiable.isConstructionDataReady) {
                // Modifiables without a container for this type are left untouched.
                if (!modifiable.containerId(input.type).isPresent()) continue
                val fileableInfo = modifiable.fileableInfo
                if (linkType == null) {
                    linkType = fileableInfo.first
                }
                fileableIds.add(modifiable.fileableInfo.second)
                containerIds.add(modifiable.containerId(input.type).get())
                val containerId = modifiable.containerId(input.type).get()
                val byContainer: ModifiableByContainer =
                    fileableToModifiables.getOrPut(containerId, defaultValue = {
                        ModifiableByContainer()
                    })
                byContainer.modifiablesByFileable.getOrPut(
                    key = fileableInfo.second,
                    defaultValue = { ArrayList() }).add(modifiable)
            }
        }
        if (linkType != null) {
            // Splits the containers into those with cached overrides and those that must be
            // queried.
            val uncachedContainerIds: MutableList<Long> = ArrayList()
            val cachedContainerOverrides: MutableMap<Long, MutableMap<Long, Long>> = LinkedHashMap()
            for (containerId in containerIds) {
                val containerOverrides =
                    input.overrideCache!!.getIfPresent(containerId)
                if (containerOverrides == null) uncachedContainerIds.add(containerId) else cachedContainerOverrides[containerId] =
                    containerOverrides
            }
            // Containers missing from the cache get their overrides queried and cached
            if (uncachedContainerIds.isNotEmpty()) {
                for (containerId in uncachedContainerIds) {
                    // Seeding an empty map lets a container with no override rows be cached as
                    // empty, so it is not queried again.
                    cachedContainerOverrides[containerId] = LinkedHashMap()
                }
                // The query receives every container id, not only the uncached ones. Its columns
                // are container id, target id and override value, and a row whose container id is
                // outside containerIds makes the !! throw.
                input.overridesQuery!!.call(containerIds).use { result ->
                    while (result.moveToNext()) {
                        val containerId = result.getLong(0)
                        val targetId = result.getLong(1)
                        val overrideValue = result.getLong(2)
                        cachedContainerOverrides[containerId]!![targetId] = overrideValue
                    }
                    for (containerId in uncachedContainerIds) {
                        val containerOverrides = cachedContainerOverrides[containerId]
                        if (containerOverrides != null) input.overrideCache!!.put(
                            containerId,
                            containerOverrides
                        )
                    }
                }
            }
            input.dataQuery!!.call(linkType, fileableIds, containerIds).use { dataResult ->
                val targets: MutableList<BaseTarget?> = ArrayList()
                // -1 forces a lookup on the first row; after that, a lookup happens only when the
                // container id changes between rows.
                var lastContainerId = -1L
                var containerOverrides: Map<Long, Long>? = LinkedHashMap()
                while (dataResult.moveToNext()) {
                    val target = input.targetExtractor!!.call(dataResult, input.catalog)
                    targets.add(target)
                    val containerId = input.containerId!!.call(dataResult)
                    if (lastContainerId != containerId) {
                        lastContainerId = containerId
                        // Null if the row's container id was not in containerIds; an
                        // overridable target then throws.
                        containerOverrides = cachedContainerOverrides[lastContainerId]
                    }
                    if (target.overridable()) {
                        val overrideValue = containerOverrides!![target.id()]
                        // An override of 1 keeps the target's isRemovable value, any other
                        // positive value gives true, and zero, negative or missing gives false;
                        // for example, 3 yields true and 0 yields false.
                        target.setOverridable(if (overrideValue != null && overrideValue == 1L) target.isRemovable else overrideValue != null && overrideValue > 0)
                    }
                    val containerModifiables = fileableToModifiables[lastContainerId]
                    if (containerModifiables != null) {
                        // The fileable key read from the row selects which of this container's
                        // modifiables receive the target.
                        val modifiables = containerModifiables.modifiablesByFileable[input.modifiableKeyExtractor!!.call(dataResult)]
                        if (modifiables != null) {
                            for (modifiable in modifiables) {
                                val modifiableTargets = modifiable.targets<BaseTarget>(input.type)
                                // Targets are keyed by target id, so a later row with the same id
                                // replaces the earlier target.
                                modifiableTargets[target.id()] = target
                            }
                        }
                    }
                }
                // Every extracted target is cached, including targets that no modifiable received.
                AppContext.instance().cacheTargets(targets)
            }
        }
    }

    /**
     * Per-container bucket of modifiables, keyed by fileable id.
     */
    class ModifiableByContainer {
        val modifiablesByFileable: MutableMap<Long, MutableList<Modifiable>> = LinkedHashMap()
    }

    /**
     * modifiables is always required; the other fields except catalog and type must be set once a
     * modifiable qualifies, overridesQuery only on cache misses.
     */
    class ModifiableInput {
        var catalog: Catalog? = null
        var type: Modifiable.ModifiableType? = null
        var modifiables: Collection<out Modifiable>? = null
        var containerId: Function<ResultCursor, Long>? = null
        var overridesQuery: Function<Collection<Long>, ResultCursor>? = null
        var dataQuery: TriFunction<String, Collection<Long>, Collection<Long>, ResultCursor>? = null
        /**
         * Maps container id to a map of target id to override value; fill reads it and adds
         * entries for the containers it had to query.
         */
        var overrideCache: Cache<Long, MutableMap<Long, Long>>? = null
        var targetExtractor: BiFunction<ResultCursor, Catalog?, BaseTarget>? = null
        var modifiableKeyExtractor: Function<ResultCursor, Long>? = null
    }
}
