package app.home.buttons

import com.google.common.base.Optional
import com.talrerel.quadenix.core.model.objects.server.Furniture
import j1.c.h0.f_2

class FurnitureObserver<T>(private val holder: HomeFragmentHolder) : f_2<Furniture> {

    /**
     * Every value, including null, is wrapped by Optional.b and forwarded.
     */
    override fun accept(furniture: Furniture?) {
        HomeFragment.updateFurniture(holder.fragment, Optional.b(furniture))
    }
}
