package com.talrerel.quadenix.core.controller.states

/**
 * Selection of the configurator: whether several furniture can be selected at once.
 */
class SelectionState {
    var multiSelectionActive = false
}
