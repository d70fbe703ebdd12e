/*
 * Stand-in for Sentry's ingest server (no outside host may be contacted): it accepts the SDK's
 * envelope POSTs on 127.0.0.1 and writes each body, as sent, to a file in [dir].
 */
package com.garvano.stereo.stubs

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicInteger

class SentryServer(val dir: File) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val count = AtomicInteger()
    val dsn: String get() = "http://stand-in-key@127.0.0.1:${server.address.port}/1"

    init {
        dir.mkdirs()
        server.createContext("/") { ex ->
            val gz = ex.requestHeaders.getFirst("Content-Encoding") == "gzip"
            File(dir, "%04d.envelope%s".format(count.incrementAndGet(), if (gz) ".gz" else "")).writeBytes(ex.requestBody.readBytes())
            val reply = "{}".toByteArray()
            ex.sendResponseHeaders(200, reply.size.toLong())
            ex.responseBody.use { it.write(reply) }
        }
        server.start()
    }

    override fun close() = server.stop(0)
}
