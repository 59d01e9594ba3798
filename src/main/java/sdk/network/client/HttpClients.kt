package sdk.network.client

import okhttp3.OkHttpClient

/**
 * The one HTTP client of the app, so connections and threads are shared.
 */
object HttpClients {
    private val client by lazy { OkHttpClient() }

    @JvmStatic
    fun get(): OkHttpClient = client
}
