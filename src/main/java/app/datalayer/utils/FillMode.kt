/*
 * Named presets of three fill flags, each false unless set.
 */
package app.datalayer.utils

enum class FillMode(
    val fillOptions: Boolean = false,
    val fillConstructionData: Boolean = false,
    val fillOther: Boolean = false
) {
    ALL(true, true, true),
    CONSTRUCTION_ONLY(fillConstructionData = true),
    /**
     * Sets every flag except fillOptions.
     */
    NO_OPTIONS(fillConstructionData = true, fillOther = true),
    NOTHING
}
