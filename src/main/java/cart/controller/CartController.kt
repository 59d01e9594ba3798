package cart.controller

import com.talrerel.quadenix.android.interfaces.objects.OnCartItemButtonCliked

/**
 * The cart screen's controller: the actions of the cart's items. The cart operations are defined
 * on CartControllerImpl.
 */
interface CartController : OnCartItemButtonCliked {
    /** Set once the first screen attached to it has set its mode. */
    val isInitialized: Boolean
}
