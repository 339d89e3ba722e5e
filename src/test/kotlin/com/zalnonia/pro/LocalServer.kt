package com.zalnonia.pro

import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.ServerSocket

/** A real HTTP server on 127.0.0.1 that answers every request with [status] and [body]; it keeps the last request. */
class LocalServer(status: Int, body: String = "") : AutoCloseable {
    var path: String? = null
    var headers: Headers? = null

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            path = exchange.requestURI.path
            headers = exchange.requestHeaders
            val bytes = body.toByteArray()
            exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        start()
    }

    val url = "http://127.0.0.1:${server.address.port}/"

    override fun close() = server.stop(0)

    companion object {
        /** A URL on this machine where nothing listens. */
        fun closedUrl() = "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}/"
    }
}
