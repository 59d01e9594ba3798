/*
 * Supplies a new DefaultCache on each call, serving as the lazy initializer for Sdk.downloader.
 */
package sdk

import android.annotation.SuppressLint
import cache.DefaultCache

/**
 * Internal downloader handler
 */
internal object DownloaderFactory : Function0<DefaultCache> {
    @SuppressLint("VisibleForTests")
    override fun invoke(): DefaultCache {
        return DefaultCache()
    }

}
