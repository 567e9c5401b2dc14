/*
 * Keeps outgoing state reports in an in-memory list that is mirrored to a JSON file, and drains it
 * on a single worker thread in batches of at most 50. A batch is removed only after a 2xx reply,
 * and the whole queue is cleared on a 401. Activation, deactivation and all callbacks reach the
 * caller on the main thread through the handler. Nothing is queued or sent until configure gets a
 * non-empty secret, which also starts a heartbeat every 300,000 ms.
 */
package com.dalsafen.studio.player

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.time.Instant
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/**
 * Talks to the subscription server that manages licences and the device fleet:
 *
 *  - activate / deactivate a kiosk against a licence key;
 *  - report state events (e.g. heartbeat) to event.php, batched and
 *    persistently queued so reports survive offline periods and restarts.
 *
 * Reports are best-effort: network failures leave the events queued.
 */
class Server(context: Context, private val machineId: String) {
    companion object {
        const val DEFAULT_ENDPOINT = "https://studio.example/api/event.php"
    }

    private val main = Handler(Looper.getMainLooper())
    /**
     * One thread runs every flush, activate and deactivate in turn, so batches are never posted at
     * the same time and queue removals happen in order.
     */
    private val worker: ExecutorService = Executors.newSingleThreadExecutor()

    /** event.php endpoint; activate/deactivate live next to it. */
    var endpoint: String = context.getSharedPreferences("player", Context.MODE_PRIVATE)
        .getString("endpoint", DEFAULT_ENDPOINT) ?: DEFAULT_ENDPOINT

    /** Base object each report is built on; the caller can add live data. */
    var snapshot: () -> JSONObject = { JSONObject() }
    /** The server returned a licence key — caller persists it. */
    var onLicence: (String) -> Unit = {}
    /** The server rejected the device (HTTP 401); the report queue has been cleared. */
    var onRejected: () -> Unit = {}
    /** The server returned a device name. */
    var onName: (String) -> Unit = {}
    /**
     * Optional label sent with each report. Cleared once the server echoes it
     * back as the device name; while set, other names from the server are not
     * passed to [onName].
     */
    @Volatile var label: String? = null

    /**
     * Runs on the main looper and calls send before posting itself again 300,000 ms later;
     * configure removes any pending run first, so only one chain is active.
     */
    private val heartbeat = object : Runnable {
        override fun run() {
            send("heartbeat")
            main.postDelayed(this, 300_000)
        }
    }

    private val queueFile = File(context.filesDir, "report-queue.json")
    /**
     * Read from the file once at construction; because send (caller thread) and flush (worker)
     * both touch it, every access locks on the list.
     */
    private val queue = loadQueue()
    private var secret = ""

    /**
     * An empty secret stops the heartbeat, and send then ignores new reports; a non-empty one
     * schedules the heartbeat and flushes anything left from earlier runs.
     */
    fun configure(secret: String) {
        this.secret = secret
        main.removeCallbacks(heartbeat)
        if (secret.isNotEmpty()) {
            main.postDelayed(heartbeat, 300_000)
            flush()
        }
    }

    /** Queue a state report; ignored until a secret is configured. */
    fun send(event: String, detail: String = "") {
        if (secret.isEmpty()) return
        val report = snapshot()
            .put("event", event)
            .put("detail", detail)
            .put("time", Instant.now().toString())
            .put("interval", 300)
        label?.let { report.put("label", it) }
        synchronized(queue) {
            queue.add(report)
            // With 200 reports queued, adding one more drops the oldest, so the limit holds at
            // 200.
            while (queue.size > 200) queue.removeAt(0) // bound the queue during long outages
        }
        // Saving before the flush means a report survives a restart even if the post never
        // succeeds.
        saveQueue()
        flush()
    }

    /** Activation call run on the worker thread; result delivered on the main thread. */
    fun activate(body: JSONObject, done: (resp: JSONObject?, error: String?) -> Unit) {
        worker.execute {
            val (code, resp) = post(page("activate.php"), body)
            main.post {
                when {
                    code in 200..299 -> done(resp, null)
                    // A 4xx reply uses the server's non-empty message or "Refused (HTTP n)"; both
                    // offline (code 0) and 5xx fall through to the unreachable message.
                    code in 400..499 -> done(null, resp?.optString("message")?.takeIf { it.isNotEmpty() }
                        ?: "Refused (HTTP $code).")
                    else -> done(null, "Server unreachable. Check the network and try again.")
                }
            }
        }
    }

    /** Best-effort; works even after `configure("")`. */
    fun deactivate(done: () -> Unit) {
        // The body is built on the calling thread, so it carries whatever secret is current when
        // deactivate is called.
        val body = JSONObject().put("device", machineId).put("secret", secret)
        worker.execute {
            post(page("deactivate.php"), body)
            main.post(done)
        }
    }

    /**
     * Swaps the last path segment, e.g. "a/b/event.php" becomes "a/b/activate.php".
     */
    private fun page(name: String): String =
        endpoint.substringBeforeLast("/") + "/" + name

    private fun flush() {
        worker.execute {
            // Keeps posting until the queue is empty, a post fails, or the server rejects the
            // device; for example, 120 reports go out as 50, 50 and 20.
            while (secret.isNotEmpty()) {
                val batch: List<JSONObject>
                synchronized(queue) { batch = queue.take(50) }
                if (batch.isEmpty()) return@execute
                // A single report is copied so that adding device and secret does not change the
                // queued object; several reports are wrapped as {"batch": [...]}.
                val body = if (batch.size == 1) JSONObject(batch[0].toString())
                           else JSONObject().put("batch", JSONArray(batch))
                body.put("device", machineId).put("secret", secret)

                val (code, resp) = post(endpoint, body)
                when {
                    code == 401 -> { // device rejected by the server
                        synchronized(queue) { queue.clear() }
                        saveQueue()
                        main.post { onRejected() }
                        return@execute
                    }
                    code !in 200..299 -> return@execute // offline/5xx: keep queued, retry later
                }
                // Removes the sent reports themselves (JSONObject compares by identity), so a head
                // entry that the cap dropped meanwhile takes no unsent report with it.
                synchronized(queue) { queue.removeAll(batch) }
                saveQueue()
                // Hand a licence key returned by the server to the caller.
                resp?.optString("licence")?.takeIf { it.isNotEmpty() }?.let { key ->
                    main.post { onLicence(key) }
                }
                // Hand the server's device name to the caller, unless a different label is set.
                resp?.takeIf { it.has("name") }?.optString("name")?.let { name ->
                    if (name == label) label = null   // consume the label once server echoes it
                    // When the server echoes the label, the label is cleared and the name is
                    // forwarded; while a different label is set, the name is held back.
                    if (label == null) main.post { onName(name) }
                }
            }
        }
    }

    /** @return (httpCode, jsonBody). httpCode 0 = offline/unreachable. */
    private fun post(address: String, body: JSONObject): Pair<Int, JSONObject?> =
        try {
            val conn = URL(address).openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.connectTimeout = 15_000
            conn.readTimeout = 20_000
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json")
            conn.outputStream.use { it.write(body.toString().toByteArray()) }
            val code = conn.responseCode
            // Codes of 400 and above are read from the error stream, so activate can show the
            // server's message.
            val stream = if (code >= 400) conn.errorStream else conn.inputStream
            val text = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
            conn.disconnect()
            // A reply that is not JSON gives a null body but still returns the HTTP code.
            val json = try { JSONObject(text) } catch (_: Exception) { null }
            code to json
        } catch (_: Exception) {
            0 to null // treated as offline
        }

    /**
     * A missing or unreadable file gives an empty queue instead of an exception.
     */
    private fun loadQueue(): MutableList<JSONObject> =
        try {
            val arr = JSONArray(queueFile.readText())
            MutableList(arr.length()) { arr.getJSONObject(it) }
        } catch (_: Exception) {
            mutableListOf()
        }

    private fun saveQueue() {
        // The text is copied under the lock and written outside it; write errors are ignored, and
        // the in-memory queue stays in use until the next save.
        val text = synchronized(queue) { JSONArray(queue.toList()).toString() }
        try { queueFile.writeText(text) } catch (_: Exception) {}
    }
}
