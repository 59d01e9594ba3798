package com.talrerel.quadenix.android.runtimeObjects.cart.adapteritems

import com.talrerel.quadenix.core.model.objects.runtime.views.project.RecapViewsByProject

/** A row of the cart holding a project put in the cart whole, with its configurations. */
class CartItemProject(val views: RecapViewsByProject)
