package com.talrerel.quadenix.core.model.objects.runtime.search.generic

import java.io.Serializable

/** A field of a search panel. */
interface Field : Serializable
