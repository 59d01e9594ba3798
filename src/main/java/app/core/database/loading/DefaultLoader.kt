package app.core.database.loading

import app.core.database.DatabaseProvider
import app.core.functions.Callback
import app.datalayer.utils.LoadLevel
import app.files.DocumentUrls
import app.ui.factories.CacheManager
import com.google.common.base.Optional
import com.talrerel.quadenix.android.TalrerelApplication
import com.talrerel.quadenix.core.data.manager.DataManager
import com.talrerel.quadenix.core.model.objects.server.Catalog

/**
 * Loads the catalogue data from the content server into the catalogue cache database.
 */
class DefaultLoader {
    /** (Re)loads the required data of the catalogues; errors go to the callback. */
    fun load(catalog: Optional<Catalog>, onError: Callback<Throwable>) = load(LoadLevel.REQUIRED, onError)

    /**
     * Loads the data of this level through the caches, then downloads the photos
     * (REQUIRED_WITH_PHOTOS) or every document (ALL) that is not downloaded yet; errors go to the
     * callback, and the rest still loads.
     */
    fun load(level: LoadLevel, onError: Callback<Throwable>) {
        CacheManager(DatabaseProvider.database()).load(TalrerelApplication.contentServerUrl(), level, onError)
        if (level == LoadLevel.ALL || level == LoadLevel.REQUIRED_WITH_PHOTOS) {
            for (document in DataManager.thumbnails().files(level == LoadLevel.REQUIRED_WITH_PHOTOS)) {
                try {
                    DocumentUrls.file(document, false)
                } catch (e: Exception) {
                    onError.call(e)
                }
            }
        }
    }
}
