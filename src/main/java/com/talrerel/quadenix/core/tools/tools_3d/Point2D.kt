package com.talrerel.quadenix.core.tools.tools_3d

/** A point, or a size, in whole pixels. */
class Point2D(var x: Int, var y: Int) : java.io.Serializable {
    fun set(other: Point2D) {
        x = other.x
        y = other.y
    }
}
