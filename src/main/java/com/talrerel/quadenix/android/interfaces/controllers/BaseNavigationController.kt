package com.talrerel.quadenix.android.interfaces.controllers

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.GridLayout
import android.widget.LinearLayout
import android.widget.TextView
import app.glide.request.AnimationStyle
import app.glide.request.AnimationType
import app.glide.request.ViewAnimator
import com.google.android.material.textfield.TextInputLayout
import com.talrerel.quadenix.android.optimumambiance.R
import com.talrerel.quadenix.android.util.views.FragmentViewContent
import com.talrerel.quadenix.core.model.objects.runtime.search.generic.Field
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
        private val buttons: Map<out Any?, View?>
    ) {
        fun view(button: Any): View = buttons[button] ?: throw IllegalArgumentException("No button $button")

        fun setDisplayed(button: Any, displayed: Boolean) {
            val wasShown = bar.visibility == View.VISIBLE && buttons.values.any { it?.visibility == View.VISIBLE }
            view(button).visibility = if (displayed) View.VISIBLE else View.GONE
            val shown = buttons.values.any { it?.visibility == View.VISIBLE }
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

    /**
     * A search panel of fields in a grid of two columns: each field shows its title and an input,
     * or two (a minimum and a maximum) when searched by range. What is typed goes into the search
     * when applied; Apply and Reset call back.
     */
    abstract class SearchPanel(root: View) : FragmentViewContent(root) {
        private val panel: View by lazy { findView(R.id.search_panel) }
        private val rows: ViewGroup by lazy { findView(R.id.search_panel_simple) as ViewGroup }
        private var search: Search<Field>? = null
        private var inDrawer = false
        private val inputs = LinkedHashMap<Field, Array<EditText>>()

        /** Fields shown after the search fields. */
        abstract val defaultFields: List<Field>?

        abstract fun getSearchFields(): List<Field>?

        /** How many of the grid's two columns the field takes. */
        abstract fun getDisplayColumns(field: Field, inDrawer: Boolean): Int

        /** Two puts the field's title above its inputs, one beside them. */
        abstract fun getColumnSpan(field: Field, inDrawer: Boolean): Int

        abstract fun getFieldTitle(context: Context, field: Field): String?

        /** Shown under the input when not empty. */
        abstract fun getFieldDescription(context: Context, field: Field): String?

        abstract fun getFieldHint(context: Context, field: Field): String?

        /** The input's hint when not empty, else the field's hint. */
        abstract fun getFieldPlaceholder(context: Context, field: Field): String?

        /** Whether the panel may be hidden. */
        abstract val isCollapsible: Boolean

        /** Whether the panel has an Advanced button. */
        abstract val isExpandable: Boolean

        /** The inputs of each field, just built. */
        open fun onFieldsAssigned(inputs: Map<out Field?, Array<EditText>>) {}

        fun setUp(search: Search<Field>, controller: Any, inDrawer: Boolean, displayed: Boolean, onApply: () -> Unit, onReset: () -> Unit) {
            this.search = search
            this.inDrawer = inDrawer
            findView(R.id.search_panel_apply).setOnClickListener { onApply() }
            findView(R.id.search_panel_reset).setOnClickListener { onReset() }
            findView(R.id.search_panel_advanced_button).visibility = if (isExpandable) View.VISIBLE else View.GONE
            panel.visibility = if (displayed) View.VISIBLE else View.GONE
        }

        /** Nothing of the panel is saved: its inputs show the search's values when refreshed. */
        fun restoreState(savedState: Bundle?) {}

        /** Builds the inputs again, with the search's values. */
        fun refreshInputs() {
            removeInputs()
            val grid = GridLayout(context).apply { columnCount = 2 }
            for (field in getSearchFields().orEmpty() + defaultFields.orEmpty()) {
                val row = LayoutInflater.from(context).inflate(R.layout.item_search_field, grid, false) as LinearLayout
                row.requireViewById<TextView>(R.id.item_search_field_label).text = getFieldTitle(context, field)
                if (getColumnSpan(field, inDrawer) > 1) row.orientation = LinearLayout.VERTICAL
                val range = search?.isRange(field) == true
                val min = row.requireViewById<TextInputLayout>(R.id.item_search_field_min)
                val max = row.requireViewById<TextInputLayout>(R.id.item_search_field_max)
                max.visibility = if (range) View.VISIBLE else View.GONE
                val boxes = if (range) arrayOf(min, max) else arrayOf(min)
                val hint = getFieldPlaceholder(context, field)?.takeIf { it.isNotEmpty() } ?: getFieldHint(context, field)
                boxes.forEachIndexed { i, box ->
                    box.hint = if (range) "$hint (${getString(if (i == 0) R.string.min else R.string.max)})" else hint
                    box.helperText = getFieldDescription(context, field)?.takeIf { it.isNotEmpty() }
                    box.editText!!.setText(search?.value(field, i == 1))
                }
                grid.addView(row, GridLayout.LayoutParams(GridLayout.spec(GridLayout.UNDEFINED), GridLayout.spec(GridLayout.UNDEFINED, getDisplayColumns(field, inDrawer).coerceIn(1, 2), 1f)).apply { width = 0 })
                inputs[field] = boxes.map { it.editText!! }.toTypedArray()
            }
            rows.addView(grid)
            onFieldsAssigned(inputs)
        }

        fun reload() = refreshInputs()

        private fun removeInputs() {
            inputs.clear()
            rows.removeAllViews()
        }

        /** Removes the inputs. */
        open fun clearFields() = removeInputs()

        /** Puts what is typed into the search. */
        fun applyToSearch() {
            for ((field, boxes) in inputs) {
                boxes.forEachIndexed { i, box -> search?.setValue(field, box.text.toString(), i == 1) }
            }
        }

        val isDisplayed: Boolean
            get() = panel.visibility == View.VISIBLE

        fun setDisplayed(displayed: Boolean, animationType: AnimationType) {
            if (displayed == isDisplayed || (!displayed && !isCollapsible)) return
            ViewAnimator.of(panel, if (displayed) AnimationStyle.EXPAND_HEIGHT else AnimationStyle.COLLAPSE_HEIGHT)
                .also { it.animationType = animationType }
                .start()
        }
    }
}
