package com.talrerel.quadenix.visualization.gdxengine.manager.selection

import java.io.Serializable

/** The points of interest the user picks on the furniture in the 3D view. */
class POISelector {
    /** A configuration point: the target of a configuration that was picked. */
    class ConfigPointData(val configInstanceId: Long, val targetId: Long) : Serializable
}
