package com.talrerel.quadenix.android.activities.fragments.visualization

import android.view.View
import android.widget.Toast
import androidx.fragment.app.FragmentManager
import app.analytics.AppHolder
import app.glide.request.ExternalBrowser
import cart.controller.CartControllerImpl
import com.google.common.base.Optional
import com.talrerel.quadenix.android.activities.BaseActivity
import com.talrerel.quadenix.android.activities.controllers.RecapControllerImpl
import com.talrerel.quadenix.android.interfaces.controllers.ControllerBase.CatalogVisualization
import com.talrerel.quadenix.android.optimumambiance.R
import com.talrerel.quadenix.android.util.DirectSenderConfig
import com.talrerel.quadenix.core.controller.application.ControllerApp
import com.talrerel.quadenix.core.controller.main.sending.SenderType
import com.talrerel.quadenix.core.model.objects.runtime.views.project.ProjectRecapView
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer

/**
 * What the recap's buttons do with its selected configurations: add them to the cart, send them,
 * or open the cart or the sellers' list.
 */
object RecapButtonActions {
    /** The selected configurations go to the cart, as one project; the configurator's project is saved among the user's. */
    fun addToCart(view: View) {
        val recap = FragmentManager.findFragment<ToolRecap>(view)
        val activity = recap.requireActivity() as BaseActivity
        val items = selection(recap)
        (recap.controllers().get(CatalogVisualization.CART_IN_ACTIVITY) as CartControllerImpl).addToCart(
            recap.subscriptionManager(),
            Action {
                activity.refresh(ControllerApp.Refreshable.CART)
                // The items put in the cart have the id of their cart row.
                if (items.any { it.id != null }) Toast.makeText(activity, R.string.added_to_cart, Toast.LENGTH_SHORT).show()
            },
            Consumer { activity.showError(it.message) },
            items, Optional.of(AppHolder.appComponent.configuratorState.projectState.project), true
        )
    }

    fun openCart(recap: ToolRecap) = (recap.requireActivity() as BaseActivity).onDrawerItemSelected(BaseActivity.DrawerItem.CART)

    fun openSellerList(recap: ToolRecap) = ExternalBrowser.open(recap.requireActivity(), recap.getString(R.string.seller_list_url))

    fun sendWithMainSender(view: View) = send(view, DirectSenderConfig.mainSender(view.context)!!)

    fun sendWithSecondarySender(view: View) = send(view, DirectSenderConfig.secondarySender(view.context)!!)

    private fun send(view: View, type: SenderType) {
        val recap = FragmentManager.findFragment<ToolRecap>(view)
        recap.linkedSender()!!.send(type, selection(recap))
    }

    /** The recap's selected configurations, as lines of its project. */
    private fun selection(recap: ToolRecap): List<ProjectRecapView> {
        val controller = recap.controllers().get(recap.targetController()!!) as RecapControllerImpl
        return controller.selectedConfigurations().map { ProjectRecapView.classicUsage(it, controller.state!!.project) }
    }
}
