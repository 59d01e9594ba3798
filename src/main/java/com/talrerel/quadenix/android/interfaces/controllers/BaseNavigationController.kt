package com.talrerel.quadenix.android.interfaces.controllers

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import app.glide.request.AnimationStyle
import app.glide.request.AnimationType
import app.glide.request.ViewAnimator
import com.google.android.material.textfield.TextInputLayout
import com.talrerel.quadenix.android.optimumambiance.R
import com.talrerel.quadenix.android.util.views.FragmentViewContent
import com.talrerel.quadenix.core.model.objects.runtime.search.generic.Search

/**
 * The parts of a navigation screen that its controller drives: the bottom button bar and the
 * search panel.
 */
object BaseNavigationController {

    /**
     * A bar of buttons, each shown or not; the bar itself slides in while a button shows and
     * out when none does.
     */
    class ButtonBarManager(
        private val bar: View,
        private val showStyle: AnimationStyle,
        private val hideStyle: AnimationStyle,
        private val buttons: Map<out Any, View>
    ) {
        fun view(button: Any): View = buttons[button] ?: throw IllegalArgumentException("No button $button")

        fun setDisplayed(button: Any, displayed: Boolean) {
            val wasShown = bar.visibility == View.VISIBLE && buttons.values.any { it.visibility == View.VISIBLE }
            view(button).visibility = if (displayed) View.VISIBLE else View.GONE
            val shown = buttons.values.any { it.visibility == View.VISIBLE }
            if (shown != wasShown) ViewAnimator.of(bar, if (shown) showStyle else hideStyle).start()
        }
    }

    /**
     * The search panel of a navigation: one row per simple field and, behind the Advanced
     * button, one per advanced field (two, minimum and maximum, for a field searched by range).
     * What is typed goes into the search; Apply and Reset call back.
     */
    abstract class AbstractSearchDisplay<T>(root: View) : FragmentViewContent(root) {
        private val panel: ViewGroup by lazy { findView(R.id.search_panel) as ViewGroup }
        private val simpleRows: ViewGroup by lazy { findView(R.id.search_panel_simple) as ViewGroup }
        private val advancedRows: ViewGroup by lazy { findView(R.id.search_panel_advanced) as ViewGroup }
        private val advancedButton: View by lazy { findView(R.id.search_panel_advanced_button) }
        private var search: Search<T>? = null
        private var enabled = false
        private val inputs = ArrayList<Pair<EditText, () -> String?>>()

        abstract fun searchName(context: Context, item: T): String

        abstract fun searchHint(context: Context, item: T): String

        abstract fun searchTitle(context: Context, item: T): String

        abstract fun searchSubtitle(context: Context, item: T): String

        abstract fun hasAdvancedSearch(): Boolean

        abstract fun getSimpleFields(): List<T>

        abstract fun getAdvancedFields(): List<T>

        /** Whether the search may run over the whole catalogue. */
        abstract fun supportsAll(): Boolean

        abstract fun getTextLines(item: T, simpleRow: Boolean): Int

        abstract fun getInputType(item: T, simpleRow: Boolean): Int

        /**
         * Binds the panel to a search. A panel not displayed on this screen never shows; on the
         * results screen it starts open.
         */
        fun bind(search: Search<T>, controller: Any, displaySearch: Boolean, results: Boolean, onApply: () -> Unit, onReset: () -> Unit) {
            this.search = search
            enabled = displaySearch
            findView(R.id.search_panel_apply).setOnClickListener { onApply() }
            findView(R.id.search_panel_reset).setOnClickListener { onReset() }
            advancedButton.setOnClickListener {
                advancedRows.visibility = if (advancedRows.visibility == View.VISIBLE) View.GONE else View.VISIBLE
            }
            panel.visibility = if (enabled && results) View.VISIBLE else View.GONE
        }

        override fun bindViews(savedState: Bundle?) {
            clear()
        }

        /** Builds the rows again from the fields and the search's values. */
        fun clear() {
            inputs.clear()
            simpleRows.removeAllViews()
            advancedRows.removeAllViews()
            getSimpleFields().forEach { addRow(simpleRows, it, true) }
            getAdvancedFields().forEach { addRow(advancedRows, it, false) }
            advancedButton.visibility = if (hasAdvancedSearch()) View.VISIBLE else View.GONE
            if (hasAdvanced()) advancedRows.visibility = View.VISIBLE
        }

        /** Shows the search's values again, as after a reset. */
        fun refresh() {
            inputs.forEach { (input, value) -> input.setText(value()) }
        }

        override fun free() {
            inputs.clear()
        }

        val isVisible: Boolean
            get() = panel.visibility == View.VISIBLE

        /** Whether an advanced field has a value. */
        fun hasAdvanced(): Boolean {
            val search = search ?: return false
            return getAdvancedFields().any { search.value(it) != null || search.value(it, true) != null }
        }

        fun display(displayed: Boolean, animationType: AnimationType) {
            val shown = displayed && enabled
            if (shown == isVisible) return
            ViewAnimator.of(panel, if (shown) AnimationStyle.EXPAND_HEIGHT else AnimationStyle.COLLAPSE_HEIGHT)
                .also { it.animationType = animationType }
                .start()
        }

        private fun addRow(parent: ViewGroup, item: T, simpleRow: Boolean) {
            val row = LayoutInflater.from(context).inflate(R.layout.item_search_field, parent, false)
            val label = row.requireViewById<TextView>(R.id.item_search_field_label)
            label.text = if (simpleRow) searchName(context, item) else searchTitle(context, item)
            label.maxLines = getTextLines(item, simpleRow)
            val range = !simpleRow && search?.isRange(item) == true
            bindInput(row.requireViewById(R.id.item_search_field_min), item, simpleRow, false, if (range) R.string.min else 0)
            val max = row.requireViewById<TextInputLayout>(R.id.item_search_field_max)
            if (range) bindInput(max, item, simpleRow, true, R.string.max) else max.visibility = View.GONE
            parent.addView(row)
        }

        private fun bindInput(layout: TextInputLayout, item: T, simpleRow: Boolean, max: Boolean, bound: Int) {
            val hint = if (simpleRow) searchHint(context, item) else searchSubtitle(context, item)
            layout.hint = if (bound == 0) hint else "$hint (${getString(bound)})"
            val input = layout.editText!!
            input.inputType = getInputType(item, simpleRow)
            input.setText(search?.value(item, max))
            input.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

                override fun afterTextChanged(s: Editable?) {
                    search?.setValue(item, s?.toString()?.takeIf { it.isNotBlank() }, max)
                }
            })
            inputs.add(input to { search?.value(item, max) })
        }
    }
}
