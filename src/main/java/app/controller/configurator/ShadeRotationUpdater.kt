/*
 * Rotates the parts of the selected chooser section in a stored configuration. For a shade
 * section, each instance's shade is turned by one rotation increment, either alone or together
 * with every shade on the same target, and the 3D display is refreshed. For other sections, each
 * parent's rotated flag is flipped between 0 and 90 degrees.
 */
package app.controller.configurator

import app.controller.components.ConfiguratorComponents
import com.talrerel.quadenix.core.tools.Pair
import com.talrerel.quadenix.core.model.interfaces.Modifiable
import com.talrerel.quadenix.core.model.interfaces.parts.PartInstance
import com.talrerel.quadenix.core.model.objects.server.Accessory
import com.talrerel.quadenix.core.model.objects.server.Shade
import com.talrerel.quadenix.core.model.objects.server.Zone
import java.math.BigDecimal
import java.math.RoundingMode

internal class ShadeRotationUpdater internal constructor(
    private val chooserSectionData: ChooserSectionData,
    private val configurationId: Long,
    private val clockwise: Boolean,
    private val autoApply: Boolean?
) : (AppComponent) -> ChooserSection? {

    // region Implementation -> (AppComponent) -> ChooserSection?
    override fun invoke(owner: AppComponent): ChooserSection? {
        // Without a selected section, nothing rotates and null is returned. Otherwise the same
        // section is returned after all of its instances are handled.
        val section = chooserSectionData.selectedSection.orNull() ?: return null
        section.instances.forEach { partInstance ->
            if (section.isShadeSection()) {
                updateShades(owner.components, partInstance)
            } else {
                toggleRotation(owner.components, partInstance)
            }
        }
        return section
    }
    // endregion

    // region Helpers
    /**
     * Update rotation of a shade.
     *
     * @param components   Configurator components.
     * @param partInstance part Instance in the configuration.
     */
    private fun updateShades(components: ConfiguratorComponents, partInstance: PartInstance) {
        // Each call reloads the configuration by id and stops silently when it is missing.
        val configuration = components.configurationGateway.findWithId(configurationId).orNull()
                ?: return

        // The parent id names the modifiable that holds the shades, and the compatibility target
        // id picks the zone among its shade targets.
        val accessorizableId = partInstance.location().parentId
        val modifiable = configuration.modifiableForInstanceId(accessorizableId, false)
        // configurable stays null unless that modifiable is an Accessory.
        val configurable = modifiable as? Accessory
        val targetId = partInstance.compatibility().targetId
        val shadeable = if (modifiable != null) modifiable.targets<Zone>(Modifiable.ModifiableType.SHADES)?.get(targetId) as Zone? else null
        val selectedShade = configuration.shadeOnParentAndZone(accessorizableId, targetId).orNull()
        val shadesToUpdate = mutableListOf<Shade>()
        // Nothing changes unless both the zone and a selected shade on it exist.
        shadeable?.also { zone ->
            selectedShade?.also { shade ->
                val autoApply = this.autoApply ?: zone.autoApplyEverywhere()
                if (autoApply) {
                    // Takes every shade in the configuration whose relationship targets the same
                    // id.
                    configuration.shades().filterValues { it.relationship().compatibility().targetId == targetId }.values.let {
                        shadesToUpdate.addAll(it)
                    }
                } else {
                    shadesToUpdate.add(shade)
                }

                if (shadesToUpdate.isNotEmpty()) {
                    // The new angle comes from the selected shade's offset and is written to every
                    // collected shade; a missing offset or increment counts as 0.
                    val currentOffset = shade.rotationOffset ?: 0.0f
                    val rotationIncrement = zone.rotationIncrement(configuration, configurable) ?: 0.0f
                    val rotationStep = if (clockwise) -rotationIncrement else rotationIncrement
                    // Kotlin's % keeps the dividend's sign, so the result lies in (-360, 360). For
                    // example, 350 plus 15 gives 5, while 10 turned clockwise by 15 gives -5.
                    val rotationOffset = ((currentOffset + rotationStep) % 360f).toString()
                    // Parsing the float's text into BigDecimal rounds to two decimals half-even,
                    // so 12.345 becomes 12.34.
                    val rotation = BigDecimal(rotationOffset).setScale(2, RoundingMode.HALF_EVEN).toFloat()
                    for (aShade in shadesToUpdate) {
                        aShade.rotationOffset = rotation
                    }

                    // Makes one pair per 3D target of the instance and per updated shade's parent
                    // id, so 2 targets and 3 shades give 6 pairs.
                    val targetsWithAccessorizableKey = mutableListOf<Pair<String, Long>>().apply {
                        partInstance.location().targetsFor3D.forEach { target ->
                            addAll(shadesToUpdate.map { Pair(target, it.relationship().location().parentId) })
                        }
                    }

                    components.partsManager.rotate(configuration, targetsWithAccessorizableKey, rotation)
                    components.partsManager.update(components.configurationGateway.displayed, false, listOf(), listOf(configuration), listOf(), refresh3D = true)
                }
            }
        }
    }

    /**
     * toggle rotation of an instance.
     *
     * @param components   Configurator components.
     * @param partInstance part Instance in the configuration.
     */
    private fun toggleRotation(components: ConfiguratorComponents, partInstance: PartInstance) {
        val configuration = components.configurationGateway.findWithId(configurationId).orNull()
                ?: return
        val accessorizableId = partInstance.location().parentId

        // Flips the parent's rotated flag. The parts manager then sets 90 degrees when it is now
        // rotated and 0 otherwise, with no target name in the pair.
        val state = configuration.instanceState(accessorizableId)
        state.setRotated(!state.isRotated)
        components.partsManager.rotate(configuration, listOf(Pair(null, accessorizableId)), if (state.isRotated) 90f else 0f)
        components.partsManager.update(components.configurationGateway.displayed, false, listOf(), listOf(configuration), listOf(), refresh3D = true)
    }
    // endregion
}
