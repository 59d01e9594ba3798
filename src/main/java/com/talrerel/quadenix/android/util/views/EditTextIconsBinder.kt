package com.talrerel.quadenix.android.util.views

import android.view.View
import android.widget.EditText

/**
 * The icons beside a field: the edit icon while the field is not being edited, which starts
 * editing; the validate icon while it is, which ends it.
 */
object EditTextIconsBinder {
    fun bind(input: EditText, iconEdit: View, iconValidate: View) {
        show(input.hasFocus(), iconEdit, iconValidate)
        input.setOnFocusChangeListener { _, hasFocus -> show(hasFocus, iconEdit, iconValidate) }
        iconEdit.setOnClickListener { input.requestFocus() }
        iconValidate.setOnClickListener { input.clearFocus() }
    }

    private fun show(editing: Boolean, iconEdit: View, iconValidate: View) {
        iconEdit.visibility = if (editing) View.GONE else View.VISIBLE
        iconValidate.visibility = if (editing) View.VISIBLE else View.GONE
    }
}
