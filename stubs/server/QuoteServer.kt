/*
 * Stand-in for the maker's quote server, which can't be had: a small HTTP server on this machine
 * that takes the quotes the app posts (the SPI quote under /spi), keeps each request's path and
 * body in [received], and answers 200. The app finds it through the QUOTE_SERVER_URL setting, or
 * the quote_server_url resource.
 */
package stubs.server

import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Collections

class QuoteServer(port: Int) : Closeable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    /** The path and body of each POST received, in order. */
    val received: MutableList<Pair<String, String>> = Collections.synchronizedList(ArrayList())

    init {
        server.createContext("/") { exchange ->
            exchange.use {
                if (it.requestMethod != "POST") {
                    it.sendResponseHeaders(405, -1)
                } else {
                    received.add(it.requestURI.path to it.requestBody.readBytes().toString(Charsets.UTF_8))
                    it.sendResponseHeaders(200, -1)
                }
            }
        }
        server.start()
    }

    /** Its address, for the QUOTE_SERVER_URL setting. */
    val url: String
        get() = "http://localhost:${server.address.port}/"

    override fun close() = server.stop(0)
}
