package com.talrerel.quadenix.core.controller.controllers.quote

import java.io.Serializable

/** Quote requests. */
interface QuoteController {
    /** The web form of a quote: its title line and the path of its page after the form's main URL. */
    class WebFormParameters(val title: String, val subtitle: String, val urlPath: String) : Serializable
}
