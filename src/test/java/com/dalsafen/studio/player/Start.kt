/*
 * The start: runs MainActivity under Robolectric, its host here, with the subscription stand-in on
 * loopback and the "player" preferences' endpoint pointing at it, keeps the main looper running for
 * -Dseconds (20) and prints what the screen shows each time it changes. -Dcode types that
 * activation code and presses Activate; -DlanKey opens the content screen and starts the LAN
 * listener directly, behind the licence gate, so that the Mac stand-in can send content.
 */
package com.dalsafen.studio.player

import android.os.Looper
import android.view.TextureView
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.dalsafen.studio.player.stubs.SubscriptionServer
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class Start {
    private val surfaces = mutableSetOf<TextureView>()

    @Test
    fun run() {
        val stand = SubscriptionServer()
        val activity = launch(stand.endpoint)
        println("machine id: $MACHINE, LAN port: ${LanListener.PORT}, endpoint: ${stand.endpoint}")
        System.getProperty("code")?.let { code ->
            activity.onScreen<EditText>().first().setText(code)
            activity.onScreen<Button>().first().performClick()
        }
        val listener = System.getProperty("lanKey")?.let { lanKey ->
            activity.showContent()
            LanListener(activity, lanKey, MACHINE).also { it.start() }
        }
        var last = ""
        val end = System.currentTimeMillis() + 1000L * (System.getProperty("seconds") ?: "20").toInt()
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            val screen = views(activity.window.decorView).mapNotNull { describe(activity, it) }.joinToString(" | ")
            if (screen != last) println("screen: $screen")
            last = screen
            Thread.sleep(100)
        }
        listener?.stop()
        println("reports kept by the stand-in: ${stand.reports}")
        stand.stop()
    }

    /** What [view] shows; a new video view gets its surface, the host's part under Robolectric. */
    private fun describe(activity: MainActivity, view: View): String? = when (view) {
        is EditText -> "[${view.text.ifEmpty { view.hint }}]"
        is TextView -> view.text.toString().ifEmpty { null }
        is WebView -> "web ${view.url}"
        is TextureView -> {
            if (surfaces.add(view)) handSurface(activity, view)
            "video ${activity.content.title}, " + if (activity.player?.isPlaying == true) "playing" else "not playing"
        }
        else -> null
    }
}
