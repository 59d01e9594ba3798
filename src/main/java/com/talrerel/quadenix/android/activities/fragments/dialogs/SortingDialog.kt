/*
 * A single-choice dialog whose title, button label, options and preselected option all come from
 * the arguments bundle built by newInstance. If a listener is set, it receives the label chosen
 * when the positive button is pressed.
 */
package com.talrerel.quadenix.android.activities.fragments.dialogs

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.talrerel.quadenix.android.interfaces.dialogs.OnSortingValidated

/** Picks one of the orders of a list; validating tells the listener the label picked. */
class SortingDialog : DialogFragment() {
    /**
     * Not kept in the arguments, so a recreated dialog has no listener until it is set again.
     */
    var listener: OnSortingValidated? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val arguments = requireArguments()
        val options = arguments.getStringArrayList(OPTIONS)!!
        // indexOf gives -1 when the selected label is not among the options. Then nothing starts
        // checked, and validating without a pick calls no listener.
        var checked = options.indexOf(arguments.getString(SELECTED))
        return AlertDialog.Builder(requireContext())
            .setTitle(arguments.getString(TITLE))
            .setSingleChoiceItems(options.toTypedArray(), checked) { _, which -> checked = which }
            .setPositiveButton(arguments.getString(VALIDATE)) { _, _ ->
                if (checked >= 0) listener?.onSortingValidated(options[checked])
            }
            .create()
    }

    companion object {
        private const val TITLE = "TITLE"
        private const val VALIDATE = "VALIDATE"
        private const val OPTIONS = "OPTIONS"
        private const val SELECTED = "SELECTED"

        fun newInstance(key: Enum<*>, title: String, validate: String, options: ArrayList<String>, selected: String) = SortingDialog().apply {
            arguments = Bundle().apply {
                putString(TITLE, title)
                putString(VALIDATE, validate)
                putStringArrayList(OPTIONS, options)
                putString(SELECTED, selected)
            }
        }
    }
}
