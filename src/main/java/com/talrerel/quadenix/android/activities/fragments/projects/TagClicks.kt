package com.talrerel.quadenix.android.activities.fragments.projects

import android.view.View
import android.widget.TextView
import app.storage.cart.ProjectStorage
import app.wrap.AppContext
import com.talrerel.quadenix.android.optimumambiance.R
import com.talrerel.quadenix.android.util.views.InputFactory
import com.talrerel.quadenix.core.model.objects.runtime.LocalTag

/** Adds the keyword typed to the project's custom tags, first in the list, and saves the project. */
class TagAddClick(
    private val fragment: ProjectDetailsFragment,
    private val views: ProjectDetailsFragment.ProjectDetailsView,
    private val input: InputFactory
) : View.OnClickListener {
    override fun onClick(view: View) {
        val name = input.editText().text.toString().trim()
        val tag = LocalTag(name, LocalTag.ProjectTagCategory.CUSTOM)
        if (name.isEmpty() || tag in fragment.project.tags()) return
        fragment.project.tags().add(tag)
        AppContext.itemManager().configure(fragment.project, null, ProjectStorage.SaveOptions())
        fragment.addTagView(fragment.layoutInflater, tag)
        input.editText().text.clear()
    }
}

/** Removes the tag of its view from the project, saves the project and removes the view. */
class TagDeleteClick(
    private val fragment: ProjectDetailsFragment,
    private val views: ProjectDetailsFragment.ProjectDetailsView,
    private val tagView: View
) : View.OnClickListener {
    override fun onClick(view: View) {
        val name = tagView.requireViewById<TextView>(R.id.item_tag_name).text.toString()
        fragment.project.tags().remove(LocalTag(name, LocalTag.ProjectTagCategory.CUSTOM))
        AppContext.itemManager().configure(fragment.project, null, ProjectStorage.SaveOptions())
        views.tagsContainer.removeView(tagView)
    }
}
