/*
 * Lists the selected configuration of the enclosing ToolRecap's controller as plain text lines,
 * built once when the view is created. Each item of the configuration's classic-usage recap
 * becomes one line. Furniture shows its name, and a part shows its title and recap name. Other
 * kinds of item are dropped.
 */
package com.talrerel.quadenix.android.activities.fragments.visualization

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.talrerel.quadenix.android.activities.controllers.RecapControllerImpl
import com.talrerel.quadenix.android.activities.fragments.BaseFragment
import com.talrerel.quadenix.android.optimumambiance.R
import com.talrerel.quadenix.android.util.views.FragmentViewContent
import com.talrerel.quadenix.core.model.objects.runtime.views.configuration.ConfigurationViewFurniture
import com.talrerel.quadenix.core.model.objects.runtime.views.configuration.ConfigurationViewPart
import com.talrerel.quadenix.core.model.objects.runtime.views.configuration.generic.ConfigurationViewItem
import com.talrerel.quadenix.core.model.objects.runtime.views.project.ProjectRecapView

/**
 * The details of the recap's selected configuration, inside the recap: its furniture, then its
 * parts, each under its place.
 */
class ConfigurationRecap : BaseFragment<ConfigurationRecap.DetailsView>() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflateView(inflater, container, savedInstanceState, R.layout.fragment_configuration_recap).also {
            // Must be a child of a ToolRecap whose target controller is a RecapControllerImpl, or
            // the casts and !! throw.
            val recap = controllers().get((parentFragment as ToolRecap).targetController()!!) as RecapControllerImpl
            // With no selected configuration, the inflated view stays without lines.
            val configuration = recap.selectedConfiguration.orNull() ?: return@also
            withViews {
                // Lines are added in item order, only here. A later change of selection does not
                // rebuild them.
                ProjectRecapView.classicUsage(configuration, recap.state!!.project).items.mapNotNull(::textOf).forEach { line ->
                    items.addView(TextView(context).apply { text = line })
                }
            }
        }

    /**
     * A part titled Handle with the recap name Chrome gives the line "Handle: Chrome".
     */
    private fun textOf(item: ConfigurationViewItem): String? = when (item) {
        is ConfigurationViewFurniture -> item.name()
        is ConfigurationViewPart -> "${item.title()}: ${item.name(ConfigurationViewItem.Usage.RECAP)}"
        else -> null
    }

    override fun createViewInternal(root: View) = DetailsView(root)

    class DetailsView(root: View) : FragmentViewContent(root) {
        val items by lazy { findView(R.id.configuration_recap_items) as LinearLayout }
    }
}
