package com.talrerel.quadenix.core.tools.tools_3d

/** A point, or a pair of lengths, in floating point. */
class PointF(var x: Float, var y: Float) : java.io.Serializable {
    fun set(other: PointF) {
        x = other.x
        y = other.y
    }
}
