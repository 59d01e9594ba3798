/*
 * Stand-in for the configurator SDK's quote styles (the SDK can't be had).
 */
package com.vendor.suite.core.controller.controllers.quote

interface QuoteController {
    /** What a quote sends: the SPI project, or the configuration by reference or in full. */
    enum class QuoteStyle { SPI_PROJECT, CONFIGURATION_REFERENCE, CONFIGURATION_FULL }
}
