/*
 * Keeps the display's current content config, persists it in shared preferences, and derives a
 * simple state string that listeners read after onChange fires. apply accepts a config with a
 * revision no older than the current one; if it names a video that is not yet on disk, a
 * background thread downloads it into a ".part" file using resumable Range requests and retries.
 * That thread verifies the SHA-256, renames the file into place, and only then posts commit to the
 * main looper. commit stores the config, deletes superseded finished files and recomputes state
 * through update. The downloading field also acts as a flag: while it is set, update leaves the
 * state alone.
 */
package com.dalsafen.studio.player

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.io.File
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import org.json.JSONObject

/** What the display shows: the agreed config plus its local file, driven by a state machine. */
class ContentStore(context: Context) {
    private val prefs = context.getSharedPreferences("content", Context.MODE_PRIVATE)
    private val folder = File(context.filesDir, "videos").apply { mkdirs() }
    private val main = Handler(Looper.getMainLooper())
    /**
     * Set only while a fetch thread runs, and cleared on the main looper before that thread's commit
     * or fail, so update resumes deriving state afterwards. A thread that apply has replaced since
     * finds another value here, and its commit or fail is dropped.
     */
    @Volatile private var downloading: Thread? = null

    /**
     * Restored from preferences at construction, so the last committed config survives a restart.
     */
    var config: JSONObject? =
        prefs.getString("config", null)?.let { JSONObject(it) }
        private set
    var state = "waiting"   // waiting | downloading | playing | paused | error
        private set
    var progress: Int? = null
        private set
    var error: String? = null
        private set
    /**
     * Setting this re-derives state at once; for example, true turns "playing" into "paused"
     * unless a download is in progress.
     */
    var paused = false
        set(value) { field = value; update() }
    var onChange: () -> Unit = {}

    init { update() }

    val kind: String get() = config?.optString("kind", "none") ?: "none"
    val title: String get() = when (kind) {
        "web" -> config?.optString("url") ?: ""
        "video" -> config?.optJSONObject("video")?.optString("name") ?: ""
        else -> ""
    }
    val videoFile: File?
        get() {
            val video = config?.optJSONObject("video") ?: return null
            // Returns null until the verified file has been renamed into place, so a partial
            // download never counts as present.
            return fileFor(video).takeIf(File::exists)
        }

    fun status(): JSONObject = JSONObject()
        .put("revision", config?.optLong("revision") ?: 0L)
        .put("kind", kind)
        .put("title", title)
        .put("state", state)
        .also { o -> progress?.let { o.put("progress", it) }; error?.let { o.put("error", it) } }

    /** Apply an agreed config: download in the background if video, then swap and clean up. */
    fun apply(new: JSONObject) {
        val revision = new.optLong("revision")
        // Equal revisions pass, so re-sending the same config applies it again; with no config
        // yet, any revision of zero or more passes.
        if (revision < (config?.optLong("revision") ?: 0L)) return      // stale
        // Interrupting lets the old thread stop at its next interruption check or sleep.
        downloading?.interrupt(); downloading = null
        error = null; progress = null; paused = false

        val video = new.optJSONObject("video")
        // A video already on disk with the same hash prefix and extension skips the download and
        // commits at once.
        if (new.optString("kind") == "video" && video != null && !fileFor(video).exists()) {
            fetch(video, new)
        } else {
            commit(new)
        }
    }

    /** The new config becomes published only once its bytes are complete on disk. */
    private fun commit(incoming: JSONObject) {
        config = incoming
        prefs.edit().putString("config", incoming.toString()).apply()
        // Delete every finished file the new config no longer references; partial downloads stay.
        val keep = incoming.optJSONObject("video")?.let { fileFor(it).name }
        // listFiles returns null if the folder cannot be listed, in which case nothing is deleted.
        folder.listFiles()?.forEach { if (it.name != keep && !it.name.endsWith(".part")) it.delete() }
        update()
    }

    private fun fetch(video: JSONObject, incoming: JSONObject) {
        // Set directly rather than through update, which only derives waiting, playing, paused or
        // error from the committed config.
        state = "downloading"; progress = 0; onChange()
        val target = fileFor(video)
        val part = File(target.path + ".part")
        val size = video.optLong("size")
        val sha = video.optString("sha256")
        val url = video.optString("url")

        downloading = Thread {
            val self = Thread.currentThread()
            var failure: String? = null
            // After each failure the thread sleeps 3000 ms times the attempt number, so six
            // failures wait 3+6+9+12+15+18 = 63 s in all.
            for (attempt in 1..6) {                     // linear backoff, at most six attempts
                if (Thread.currentThread().isInterrupted) return@Thread
                failure = download(url, part, size)
                // A 404 stops retrying at once because repeating the request cannot change the
                // answer.
                if (failure == null || failure.startsWith("404")) break   // success, or won't heal
                try { Thread.sleep(3000L * attempt) } catch (_: InterruptedException) { return@Thread }
            }
            if (failure == null) {
                // The hash covers the whole part file, including bytes resumed from earlier
                // attempts.
                if (sha256(part) == sha && part.renameTo(target)) {
                    // commit runs on the main looper, so config and state change on the same
                    // thread the listeners run on; a newer apply meanwhile keeps its own config.
                    main.post { if (downloading === self) { downloading = null; commit(incoming) } }
                    return@Thread
                }
                part.delete()
                failure = "The video arrived damaged: send it again"
            } else if (failure.startsWith("404")) {
                failure = "The Mac no longer offers this video: send it again"
            }
            main.post { if (downloading === self) { downloading = null; fail(failure ?: "Download failed") } }
        }.also(Thread::start)
    }

    /** Resumes via HTTP Range; returns an error string, or null on success. */
    private fun download(url: String, part: File, size: Long): String? = try {
        // Bytes left by an interrupted attempt become the resume offset.
        val offset = if (part.exists()) part.length() else 0L
        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 15_000; readTimeout = 30_000
            if (offset > 0) setRequestProperty("Range", "bytes=$offset-")
        }
        when (val code = connection.responseCode) {
            404 -> "404"
            // The Range starts at or past the file's end, so the part file cannot be resumed: it
            // is cleared and the next attempt starts over.
            416 -> { part.delete(); "HTTP 416" }
            200, 206 -> {
                // A 200 means the server ignored Range, so writing restarts at 0 and setLength
                // truncates the stale bytes; a 206 continues at the offset.
                var written = if (code == 206) offset else 0L
                RandomAccessFile(part, "rw").use { file ->
                    file.setLength(written); file.seek(written)
                    connection.inputStream.use { stream ->
                        val buffer = ByteArray(256 * 1024)
                        var lastPercent = -1
                        while (true) {
                            if (Thread.currentThread().isInterrupted) return "interrupted"
                            val n = stream.read(buffer)
                            if (n < 0) break
                            file.write(buffer, 0, n); written += n
                            // For example, a size of 50,000,000 with 12,500,000 written gives 25;
                            // if the size is unknown (0), the percent stays 0.
                            val percent = if (size > 0) (written * 100 / size).toInt() else 0
                            if (percent != lastPercent) {
                                lastPercent = percent
                                // Progress is posted on every whole-percent change, but listeners
                                // are notified only at multiples of ten.
                                main.post { progress = percent; if (percent % 10 == 0) onChange() }
                            }
                        }
                    }
                    // A short body with a known size counts as a retryable failure, and the .part
                    // file keeps its bytes for the next Range request.
                    if (size > 0 && written < size) "incomplete" else null
                }
            }
            else -> "HTTP $code"
        }
    } catch (e: Exception) {
        // Any exception, including a timeout, becomes a retryable message.
        e.message ?: "network error"
    }

    private fun fail(reason: String) {
        error = reason; progress = null; state = "error"
        Log.e("Content", reason)
        onChange()
    }

    private fun update() {
        // While a download runs, its own state and progress are left in place.
        if (downloading != null) return
        val next = when (kind) {
            "web" -> if (paused) "paused" else "playing"
            "video" -> when {
                videoFile == null -> "error"
                paused -> "paused"
                else -> "playing"
            }
            else -> "waiting"
        }
        state = next
        // An earlier failure reason is kept over the generic missing-file message; every other
        // state clears the error.
        error = if (next == "error") (error ?: "Video missing: send it again from a Mac") else null
        onChange()
    }

    private fun fileFor(video: JSONObject): File {
        // For example, "clip.mov" gives "mov", while "clip" or "clip." gives "mp4".
        val ext = video.optString("name").substringAfterLast('.', "mp4").ifEmpty { "mp4" }
        // Naming files by the first 32 hex characters of the hash lets identical content share one
        // file across configs.
        return File(folder, video.optString("sha256").take(32) + "." + ext)
    }

    private fun sha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { stream ->
            val buffer = ByteArray(4 shl 20)
            // Reads in 4 MiB chunks, so a large video is hashed without being loaded whole into
            // memory.
            while (true) { val n = stream.read(buffer); if (n < 0) break; digest.update(buffer, 0, n) }
        }
        // Produces lowercase hex, the form compared against the config's sha256 string.
        return Crypto.hex(digest.digest())
    }
}
