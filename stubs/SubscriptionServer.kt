/*
 * Stand-in for the subscription server, which cannot be had here: on loopback, activate.php always
 * refuses (403 with a JSON message), event.php keeps each report or batch it gets and answers 200,
 * with {"name": label} when a report carries a label, and deactivate.php answers 200.
 */
package com.dalsafen.studio.player.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject

class SubscriptionServer(port: Int = 0) {
    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    /** Every body event.php got, oldest first. */
    val reports = CopyOnWriteArrayList<JSONObject>()
    /** The address the player's "endpoint" preference takes. */
    val endpoint get() = "http://127.0.0.1:${http.address.port}/api/event.php"

    init {
        http.createContext("/api/activate.php") {
            answer(it, 403, JSONObject().put("message", "This activation code is not valid."))
        }
        http.createContext("/api/event.php") { exchange ->
            val body = JSONObject(exchange.requestBody.readBytes().decodeToString())
            reports += body
            val batch = body.optJSONArray("batch")
            val items = if (batch == null) listOf(body) else List(batch.length()) { batch.getJSONObject(it) }
            val label = items.lastOrNull { it.has("label") }?.getString("label")
            answer(exchange, 200, if (label == null) JSONObject() else JSONObject().put("name", label))
        }
        http.createContext("/api/deactivate.php") { answer(it, 200, JSONObject()) }
        http.start()
    }

    fun stop() = http.stop(0)

    private fun answer(exchange: HttpExchange, code: Int, body: JSONObject) {
        val bytes = body.toString().toByteArray()
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}
