package com.talrerel.quadenix.core.utils

/** A value of a list sent by the server, without its surrounding blanks. */
fun pretty(value: String): String = value.trim()
