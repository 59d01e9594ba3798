package com.talrerel.quadenix.core.model.objects.server

/** The catalogue's collection, as the recap items name it. */
typealias FCollection = Collection
