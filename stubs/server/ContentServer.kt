/*
 * Stand-in for the maker's content server, which can't be had: a small HTTP server on this machine
 * that serves the files of a data folder, the catalogue's content (api/<resource>.json, the rows
 * of each cache) and its documents (photos, 3D models, fonts). A missing file gives 404. The app
 * finds it through the CONTENT_SERVER_URL setting, or the content_server_url resource.
 */
package stubs.server

import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress

class ContentServer(folder: File, port: Int) : Closeable {
    private val root = folder.canonicalFile
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    init {
        server.createContext("/") { exchange ->
            exchange.use {
                val file = File(root, it.requestURI.path).canonicalFile
                if (!file.isFile || !file.path.startsWith(root.path + File.separator)) {
                    it.sendResponseHeaders(404, -1)
                } else {
                    if (file.extension == "json") it.responseHeaders.add("Content-Type", "application/json")
                    val head = it.requestMethod == "HEAD"
                    it.sendResponseHeaders(200, if (head) -1 else file.length())
                    if (!head) file.inputStream().use { input -> input.copyTo(it.responseBody) }
                }
            }
        }
        server.start()
    }

    /** Its address, for the CONTENT_SERVER_URL setting. */
    val url: String
        get() = "http://localhost:${server.address.port}/"

    override fun close() = server.stop(0)

    companion object {
        /** Serves a data folder (stubs/server/data by default) on a port (8080 by default). */
        @JvmStatic
        fun main(args: Array<String>) {
            val server = ContentServer(File(args.getOrElse(0) { "stubs/server/data" }), args.getOrElse(1) { "8080" }.toInt())
            println("Content server at ${server.url}")
        }
    }
}
