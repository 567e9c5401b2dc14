/*
 * The host's part in tests, as Robolectric leaves it to them: a machine id, the main looper turned
 * while waiting, the views on screen, and a small HTTP server where a server must answer.
 */
package com.dalsafen.studio.player

import android.content.Context
import android.graphics.SurfaceTexture
import android.os.Looper
import android.provider.Settings
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

const val MACHINE = "display-1"

fun app(): Context = RuntimeEnvironment.getApplication()

/** Starts MainActivity as a device with [MACHINE] as its id, reporting to [endpoint] if given. */
fun launch(endpoint: String? = null, secret: String? = null): MainActivity {
    Settings.Secure.putString(app().contentResolver, Settings.Secure.ANDROID_ID, MACHINE)
    endpoint?.let { app().getSharedPreferences("player", Context.MODE_PRIVATE).edit().putString("endpoint", it).commit() }
    secret?.let { LicenceStore(app()).secret = it }
    return Robolectric.buildActivity(MainActivity::class.java).setup().get()
}

/** Turns the main looper until [check] holds, for 10 s at most. */
fun until(check: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!check()) {
        assertTrue("timed out", System.currentTimeMillis() < end)
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

/** Runs [work] on another thread, turning the main looper meanwhile. */
fun <T> offMain(work: () -> T): T {
    val result = Executors.newSingleThreadExecutor().submit(work)
    until { result.isDone }
    return result.get()
}

fun views(view: View): List<View> = if (view.visibility != View.VISIBLE) emptyList()
    else listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

inline fun <reified T : View> MainActivity.onScreen(): List<T> = views(window.decorView).filterIsInstance<T>()

fun texts(activity: MainActivity) = activity.onScreen<TextView>().map { it.text.toString() }

/** Gives a video view the surface and media info that a device would; Robolectric has neither. */
fun handSurface(activity: MainActivity, texture: TextureView) {
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity.content.videoFile!!.path), ShadowMediaPlayer.MediaInfo(10_000, 0))
    texture.surfaceTextureListener!!.onSurfaceTextureAvailable(SurfaceTexture(0), 100, 100)
}

/** Answers every request with [code] and [body], and keeps the request bodies. */
class Answering(code: Int, var body: String = "{}") {
    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val bodies = LinkedBlockingQueue<JSONObject>()
    val url get() = "http://127.0.0.1:${http.address.port}/api/event.php"

    init {
        http.createContext("/") { exchange ->
            val bytes = body.toByteArray()
            bodies += JSONObject(exchange.requestBody.readBytes().decodeToString())
            exchange.sendResponseHeaders(code, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        http.start()
    }
}
