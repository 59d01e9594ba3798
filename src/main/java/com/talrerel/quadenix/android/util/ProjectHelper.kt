package com.talrerel.quadenix.android.util

import android.text.Editable
import android.text.TextWatcher
import android.view.ViewGroup
import android.widget.EditText
import app.storage.cart.ProjectStorage
import app.wrap.AppContext
import com.google.common.base.Optional
import com.talrerel.quadenix.android.optimumambiance.R
import com.talrerel.quadenix.android.util.views.InputFactory
import com.talrerel.quadenix.core.model.objects.runtime.LocalTag
import com.talrerel.quadenix.core.model.objects.runtime.Project

/** The inputs of a project's name and tags. */
object ProjectHelper {
    /** What an input of a project holds. */
    enum class ProjectInputs { NAME, CUSTOMER, LOGIN, TAGS }

    /** The subscriptions of the project screens. */
    enum class Key { TAGS_SUGGESTIONS }

    /**
     * Adds to the container an input for the project's name and, when the app has them, for its
     * customer and seller, filled with the project's; each is put in editTexts under its kind.
     * Unless the project is being created, what is typed is saved with it.
     */
    fun fillProjectInputs(project: Project, editTexts: MutableMap<ProjectInputs, EditText>, container: ViewGroup, creation: Boolean) {
        val kinds = if (container.resources.getBoolean(R.bool.enable_project_customer_field)) {
            listOf(ProjectInputs.NAME, ProjectInputs.CUSTOMER, ProjectInputs.LOGIN)
        } else {
            listOf(ProjectInputs.NAME)
        }
        for (kind in kinds) {
            val category = categoryOf(kind)
            val input = InputFactory.create(
                container,
                container.context.getString(
                    when (kind) {
                        ProjectInputs.NAME -> R.string.name
                        ProjectInputs.CUSTOMER -> R.string.customer
                        else -> R.string.seller
                    }
                ),
                false,
                InputFactory.Kind.AUTOCOMPLETE_TEXT,
                if (category == null) project.name() else project.tagsOfCategory(category).firstOrNull()?.name
            )
            container.addView(input.layout())
            editTexts[kind] = input.editText()
            if (!creation) input.editText().addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

                override fun afterTextChanged(s: Editable?) {
                    val text = s?.toString()?.trim()?.takeIf { it.isNotEmpty() }
                    if (category == null) project.setName(text) else project.replaceUniqueTagOfCategory(Optional.fromNullable(text), category)
                    AppContext.itemManager().configure(project, null, ProjectStorage.SaveOptions())
                }
            })
        }
    }

    /** The category of tags an input holds; none for the name. */
    fun categoryOf(kind: ProjectInputs): LocalTag.ProjectTagCategory? = when (kind) {
        ProjectInputs.NAME -> null
        ProjectInputs.CUSTOMER -> LocalTag.ProjectTagCategory.CUSTOMER_NAME
        ProjectInputs.LOGIN -> LocalTag.ProjectTagCategory.USER_LOGIN
        ProjectInputs.TAGS -> LocalTag.ProjectTagCategory.CUSTOM
    }
}
