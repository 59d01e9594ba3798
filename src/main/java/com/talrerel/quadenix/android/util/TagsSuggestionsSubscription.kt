package com.talrerel.quadenix.android.util

import android.content.Context
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.EditText
import com.google.common.base.Optional
import com.talrerel.quadenix.core.controller.reporting.CrashReport
import com.talrerel.quadenix.core.datalayer.DataLayer
import com.talrerel.quadenix.core.model.objects.runtime.Project
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

/**
 * Suggests in each input what the user's projects already hold: their names, and their tags of
 * the input's category, less the edited project's own. The inputs are read when the suggestions
 * arrive, so the map may be filled after this subscribes.
 */
class TagsSuggestionsSubscription(
    private val project: Optional<Project>,
    private val context: Context,
    private val inputs: Map<out ProjectHelper.ProjectInputs?, EditText?>
) : () -> Disposable {
    override fun invoke(): Disposable = Single.fromCallable { DataLayer.projectStorage().userProjects() }
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe({ projects ->
            for ((kind, input) in inputs) {
                if (kind == null || input !is AutoCompleteTextView) continue
                val category = ProjectHelper.categoryOf(kind)
                val own = project.orNull()?.tags().orEmpty().map { it.name }
                val suggestions = if (category == null) projects.mapNotNull { it.name() } else projects.flatMap { it.tagsOfCategory(category) }.map { it.name } - own
                input.setAdapter(ArrayAdapter(context, android.R.layout.simple_dropdown_item_1line, suggestions.distinct().sorted()))
            }
        }, { CrashReport.of(it).event.send() })
}
