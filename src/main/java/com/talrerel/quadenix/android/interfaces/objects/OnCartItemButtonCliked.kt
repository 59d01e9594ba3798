package com.talrerel.quadenix.android.interfaces.objects

import com.talrerel.quadenix.android.runtimeObjects.cart.adapteritems.CartItemConfig
import com.talrerel.quadenix.android.runtimeObjects.cart.adapteritems.CartItemProject

/** Told about the buttons of the cart's items, with the item's position in the list. */
interface OnCartItemButtonCliked {
    fun onCartItemDeleteClicked(item: CartItemConfig, position: Int)

    fun onCartItemDeleteClicked(item: CartItemProject, position: Int)

    fun onCartItemQuantityChanged(item: CartItemConfig, position: Int)

    fun onCartItemVariantChanged(item: CartItemConfig, position: Int)

    fun onCartItemVisualizeClicked(item: CartItemConfig, position: Int)

    fun onCartItemVisualizeClicked(item: CartItemProject, position: Int)
}
