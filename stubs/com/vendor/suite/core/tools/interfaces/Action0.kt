/*
 * Stand-in for the configurator SDK's action type (the SDK can't be had).
 */
package com.vendor.suite.core.tools.interfaces

fun interface Action0 {
    fun call()
}
