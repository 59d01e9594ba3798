package cart.controller

/**
 * Declares no members. The cart operations shown are defined on CartControllerImpl.
 */
interface CartController
