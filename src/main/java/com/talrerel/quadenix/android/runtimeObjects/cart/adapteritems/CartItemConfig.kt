package com.talrerel.quadenix.android.runtimeObjects.cart.adapteritems

import com.talrerel.quadenix.core.model.objects.runtime.views.project.ProjectRecapView

/** A row of the cart holding one configuration, with its quantity and variant. */
class CartItemConfig(val view: ProjectRecapView)
