/*
 * Stand-in for Cloudflare R2 (the real service can't be had here): a small S3-style server on
 * 127.0.0.1. It accepts PUT of an object, refuses a request without a SigV4 signature (403),
 * stores the body under <root>/<bucket>/<key> and answers 200 with an MD5 ETag of the body.
 */
package com.garvano.stereo.stubs

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest

class R2Server(val root: File) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val endpoint: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { ex ->
            val query = ex.requestURI.rawQuery ?: ""
            val code = when {
                ex.requestMethod != "PUT" -> 405
                "X-Amz-Signature=" !in query || "X-Amz-Credential=" !in query -> 403
                else -> {
                    val body = ex.requestBody.readBytes()
                    val key = ex.requestURI.rawPath.split('/').drop(1).joinToString("/") { URLDecoder.decode(it, "UTF-8") }
                    File(root, key).apply { parentFile?.mkdirs() }.writeBytes(body)
                    val md5 = MessageDigest.getInstance("MD5").digest(body).joinToString("") { "%02x".format(it) }
                    ex.responseHeaders.add("ETag", "\"$md5\"")
                    200
                }
            }
            ex.sendResponseHeaders(code, -1)
            ex.close()
        }
        server.start()
    }

    override fun close() = server.stop(0)
}
