package app.home.buttons

import com.google.common.base.Optional
import com.talrerel.quadenix.core.model.objects.server.Furniture
import io.reactivex.functions.Consumer

class FurnitureObserver(private val holder: HomeFragmentHolder) : Consumer<Furniture> {

    /**
     * Every value, including null, is wrapped by Optional.fromNullable and forwarded.
     */
    override fun accept(furniture: Furniture?) {
        HomeFragment.updateFurniture(holder.fragment, Optional.fromNullable(furniture))
    }
}
