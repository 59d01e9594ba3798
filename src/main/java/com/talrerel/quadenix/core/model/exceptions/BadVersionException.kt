package com.talrerel.quadenix.core.model.exceptions

/** The server's data is in a format newer than this app reads. */
class BadVersionException(message: String) : Exception(message)
