package com.talrerel.quadenix.core.model.objects.server

import com.talrerel.quadenix.core.model.enums.furniture.ParametricType
import java.io.Serializable
import java.math.BigDecimal
import java.math.RoundingMode

/**
 * The ranges of a category's parametric niche furniture, in mm: the niche's dimensions with their
 * defaults, classic and optissime, the optissime door sizes and the classic doors' widths; its
 * type says which of the two its steps ask for.
 */
class ParametricConfiguration(
    val widthMin: BigDecimal,
    val widthMax: BigDecimal,
    val widthDefault: BigDecimal,
    val heightMin: BigDecimal,
    val heightMax: BigDecimal,
    val heightDefault: BigDecimal,
    val depthMin: BigDecimal,
    val depthMax: BigDecimal,
    val depthDefault: BigDecimal,
    val optissimeWidthMin: BigDecimal,
    val optissimeWidthMax: BigDecimal,
    val optissimeWidthDefault: BigDecimal,
    val optissimeHeightMin: BigDecimal,
    val optissimeHeightMax: BigDecimal,
    val optissimeHeightDefault: BigDecimal,
    val optissimeDepthMin: BigDecimal,
    val optissimeDepthMax: BigDecimal,
    val optissimeDepthDefault: BigDecimal,
    val optissimeDoorSizeMin: BigDecimal,
    val optissimeDoorSizeMax: BigDecimal,
    val doorWidthMin: BigDecimal,
    val doorWidthMax: BigDecimal,
    val type: ParametricType = ParametricType.OPTIMUM_CLASSIC
) : Serializable {

    /** The fewest doors that cover this width: none wider than the widest door. */
    fun minimumDoorCountFor(width: BigDecimal): Int = width.divide(doorWidthMax, 0, RoundingMode.CEILING).toInt()

    /** The most doors for this width, none narrower than the narrowest door; never below the minimum. */
    fun maximumDoorCountFor(width: BigDecimal): Int = maxOf(minimumDoorCountFor(width), width.divide(doorWidthMin, 0, RoundingMode.FLOOR).toInt())

    companion object {
        /** The optissime door count of a furniture: its size over the door size, rounded half up, at least one. */
        @JvmStatic
        fun optissimeNumberOfDoorsFor(doorSize: BigDecimal, furnitureSize: BigDecimal): Int =
            maxOf(1, furnitureSize.divide(doorSize, 0, RoundingMode.HALF_UP).toInt())
    }
}
