package app.controller.configurator

import com.talrerel.quadenix.visualization.gdxengine.scene.parts.loading.PartKind

/** A part chooser, as its shade search is kept: the kind of part and the configurations it is opened on. */
data class ShadeChooser(val kind: PartKind, val configurationInstanceIds: List<Long>) {
    companion object {
        fun of(info: ConfiguratorHelper.PartLoadingInfo) = ShadeChooser(info.type, info.configurationInstanceIds)
    }
}
