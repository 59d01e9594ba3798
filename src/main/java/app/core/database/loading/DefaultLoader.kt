package app.core.database.loading

import app.core.functions.Callback
import com.google.common.base.Optional
import com.talrerel.quadenix.core.model.objects.server.Catalog

/**
 * Loads the catalogue data from the content server into the catalogue cache database. The
 * catalogue's loading (its caches and the content server) is not in the build yet: a load fails
 * through the callback.
 */
class DefaultLoader {
    /** (Re)loads one catalogue, or all of them; errors go to the callback. */
    fun load(catalog: Optional<Catalog>, onError: Callback<Throwable>) {
        onError.call(IllegalStateException("No catalogue source"))
    }
}
