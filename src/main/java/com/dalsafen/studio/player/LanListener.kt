/*
 * Takes content from a Mac on the LAN while the display is licensed. One message per connection: a
 * line of Base64 of a JSON sealed with a key derived from the activation's LAN key, bound to this
 * machine's id. A config with "kind" is applied and {"paused": b} pauses or resumes, both on the
 * main looper; the reply is a line of Base64 of the sealed status. A message that does not open
 * gets no reply.
 */
package com.dalsafen.studio.player

import android.util.Base64
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.FutureTask
import org.json.JSONObject

class LanListener(private val activity: MainActivity, lanKey: String, machineId: String) {
    companion object {
        const val PORT = 47800

        /** The sealing key that [lanKey] from the activation gives. */
        fun key(lanKey: String) = Crypto.hkdfSha256(lanKey.toByteArray(), ByteArray(0), "lan".toByteArray(), 32)
    }

    private val key = key(lanKey)
    private val aad = machineId.toByteArray()
    private val socket = ServerSocket(PORT)

    fun start() = Thread {
        while (!socket.isClosed) {
            try { socket.accept().use(::answer) } catch (_: Exception) {}
        }
    }.start()

    fun stop() = socket.close()

    private fun answer(connection: Socket) {
        connection.soTimeout = 15_000
        val line = connection.getInputStream().bufferedReader().readLine() ?: return
        val opened = Crypto.open(key, Base64.decode(line, Base64.NO_WRAP), aad) ?: return
        val message = JSONObject(String(opened))
        val change = FutureTask {
            if (message.has("kind")) activity.content.apply(message)
            else if (message.has("paused")) activity.content.paused = message.getBoolean("paused")
            activity.content.status()
        }
        activity.main.post(change)
        val reply = Crypto.seal(key, change.get().toString().toByteArray(), aad)
        connection.getOutputStream().write((Base64.encodeToString(reply, Base64.NO_WRAP) + "\n").toByteArray())
    }
}
