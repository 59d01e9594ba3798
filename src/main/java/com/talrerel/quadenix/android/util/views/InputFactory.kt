package com.talrerel.quadenix.android.util.views

import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import com.google.android.material.textfield.TextInputLayout
import com.talrerel.quadenix.android.optimumambiance.R

/** Makes the app's text inputs: a labelled field, that suggests values once given some. */
class InputFactory private constructor(private val layout: TextInputLayout) {
    enum class Kind { AUTOCOMPLETE_TEXT }

    fun editText(): EditText = layout.editText!!

    fun layout(): View = layout

    companion object {
        /** An input for the container, which the caller adds it to. */
        fun create(container: ViewGroup, hint: String, multiline: Boolean, kind: Kind, value: String?): InputFactory {
            val layout = LayoutInflater.from(container.context).inflate(R.layout.item_input, container, false) as TextInputLayout
            layout.hint = hint
            layout.editText!!.apply {
                inputType = InputType.TYPE_CLASS_TEXT or if (multiline) InputType.TYPE_TEXT_FLAG_MULTI_LINE else 0
                setText(value)
            }
            return InputFactory(layout)
        }
    }
}
