package com.talrerel.quadenix.core.controller.display

import com.talrerel.quadenix.core.model.enums.enums_3d.Mode3d
import com.talrerel.quadenix.core.model.objects.server.Catalog

/**
 * How furniture is shown in 3D.
 */
object Mode3dHelper {
    /** The catalogue's 3D mode; VIEWER for furniture without a catalogue (null). */
    fun modeOf(catalog: Catalog?): Mode3d = catalog?.mode3d() ?: Mode3d.VIEWER
}
