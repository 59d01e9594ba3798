/*
 * Records each adapter-view selection's position through SelectionTracker with the controller's
 * context; losing the selection records nothing.
 */
package app.controllers.catalog

import android.view.View
import android.widget.AdapterView
import com.talrerel.sdk.common.tracking.selection.SelectionTracker

class ItemSelectionListener(val controller: SelectionController) : AdapterView.OnItemSelectedListener{
    override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
        SelectionTracker.select(controller.context(), position)
    }
    override fun onNothingSelected(parent: AdapterView<*>) {}
}
