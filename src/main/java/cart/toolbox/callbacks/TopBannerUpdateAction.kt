/*
 * Sends each view of the component a top banner update: the banner recap of the owner's owner, the
 * inverse of the owner's visibility, and the given recap.
 */
package cart.toolbox.callbacks

import app.controller.configurator.AppComponent
import com.talrerel.quadenix.core.model.objects.runtime.views.TopBannerRecap

class TopBannerUpdateAction(private val owner: BannerOwner, private val topBannerRecap: TopBannerRecap) :
    (AppComponent) -> Unit {
    override fun invoke(app: AppComponent) {
        val views = app.viewHolder.views
        for (view in views) {
            view.updateTopBanner(ConfiguratorController.bannerRecap(owner.owner), !owner.visible, topBannerRecap)
        }
    }
}
