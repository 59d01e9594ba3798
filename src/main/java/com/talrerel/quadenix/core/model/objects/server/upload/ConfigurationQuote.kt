package com.talrerel.quadenix.core.model.objects.server.upload

import com.talrerel.quadenix.core.model.objects.runtime.Configuration

/**
 * A configuration sent in a quote, with its quantity.
 */
abstract class ConfigurationQuote(protected val configuration: Configuration, protected val quantity: Long) : SendableList
