/*
 * Stand-in for the Mac that sends content, which cannot be had here. It serves a folder's files
 * over HTTP on loopback (a Range request answered 206, one past the end 416, a missing file 404),
 * and seals a message for one player with that player's LAN key and machine id, sends it to the LAN
 * listener's port on 127.0.0.1 and prints the opened reply.
 *
 *   LANKEY MACHINEID video FILE          serves FILE's folder, sends a video config, keeps serving
 *   LANKEY MACHINEID web URL [MINUTES]   sends a web config, reloading every MINUTES
 *   LANKEY MACHINEID paused true|false
 */
package com.dalsafen.studio.player.stubs

import com.dalsafen.studio.player.Crypto
import com.dalsafen.studio.player.LanListener
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.security.Security
import java.util.Base64
import org.conscrypt.Conscrypt
import org.json.JSONObject

/** Serves the files of [folder] on a free loopback port. */
class MacFiles(folder: File) {
    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val base get() = "http://127.0.0.1:${http.address.port}/"

    init {
        http.createContext("/") { exchange ->
            val file = File(folder, exchange.requestURI.path.removePrefix("/"))
            val from = exchange.requestHeaders.getFirst("Range")
                ?.removePrefix("bytes=")?.substringBefore("-")?.toLongOrNull() ?: 0L
            if (!file.isFile) {
                exchange.sendResponseHeaders(404, -1)
            } else if (from >= file.length() && from > 0) {
                exchange.sendResponseHeaders(416, -1)   // the range starts at or past the end
            } else {
                val bytes = file.readBytes().let { it.copyOfRange(from.toInt(), it.size) }
                if (from > 0) exchange.responseHeaders.add("Content-Range", "bytes $from-${file.length() - 1}/${file.length()}")
                exchange.sendResponseHeaders(if (from > 0) 206 else 200, bytes.size.toLong())
                exchange.responseBody.use { it.write(bytes) }
            }
            exchange.close()
        }
        http.start()
    }

    /** A video config for [file], served here, with the newest revision. */
    fun videoConfig(file: File) = JSONObject()
        .put("revision", System.currentTimeMillis())
        .put("kind", "video")
        .put("video", JSONObject()
            .put("name", file.name)
            .put("url", base + file.name)
            .put("size", file.length())
            .put("sha256", Crypto.hex(Crypto.sha256(file.readBytes()))))

    fun stop() = http.stop(0)
}

/** Seals [message] for the player with [lanKey] and [machineId]; returns its opened reply, or null. */
fun send(lanKey: String, machineId: String, message: JSONObject): JSONObject? {
    val key = LanListener.key(lanKey)
    val sealed = Crypto.seal(key, message.toString().toByteArray(), machineId.toByteArray())
    Socket(InetAddress.getLoopbackAddress(), LanListener.PORT).use { socket ->
        socket.getOutputStream().write((Base64.getEncoder().encodeToString(sealed) + "\n").toByteArray())
        val reply = socket.getInputStream().bufferedReader().readLine() ?: return null
        return Crypto.open(key, Base64.getDecoder().decode(reply), machineId.toByteArray())
            ?.let { JSONObject(String(it)) }
    }
}

fun main(args: Array<String>) {
    Security.insertProviderAt(Conscrypt.newProvider(), 1)   // ChaCha20-Poly1305 as Android names it
    val (lanKey, machineId, what) = args
    val message = when (what) {
        "video" -> File(args[3]).absoluteFile.let { MacFiles(it.parentFile).videoConfig(it) }
        "web" -> JSONObject().put("revision", System.currentTimeMillis()).put("kind", "web")
            .put("url", args[3]).put("reload", args.getOrNull(4)?.toInt() ?: 0)
        else -> JSONObject().put("paused", args[3].toBoolean())
    }
    println("sent: $message")
    println("reply: ${send(lanKey, machineId, message)}")
}
