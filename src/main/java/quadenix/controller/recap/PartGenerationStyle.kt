package quadenix.controller.recap

/** How part lines are written in a recap: name with price and details, or family and name. */
enum class PartGenerationStyle {
    CLASSIC,
    PART_FAMILY
}
