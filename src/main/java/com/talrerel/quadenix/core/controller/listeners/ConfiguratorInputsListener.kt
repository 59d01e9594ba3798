package com.talrerel.quadenix.core.controller.listeners

/** Told of the configurator's commands that the app's screens carry out. */
interface ConfiguratorInputsListener {
    enum class Inputs {
        /** The white page's command to take the photo the furniture is placed on. */
        WHITEPAGE_TAKE_PHOTO
    }

    fun onInput(input: Inputs)
}
