package cart.controller

import com.google.common.base.Optional
import app.analytics.AppHolder
import com.talrerel.quadenix.core.model.objects.runtime.Project
import io.reactivex.functions.Function

// Saves the editable copy of the project when one was created
object EditableCopyMapper : Function<Optional<Project>, Unit> {
    override fun apply(editableCopy: Optional<Project>) {
        // Absent means no copy was made, so nothing is saved. A present copy is saved with false
        // and no callback.
        if (editableCopy.isPresent) {
            AppHolder.app.projectEditor.save(editableCopy.get(), false, null)
        }
    }
}
