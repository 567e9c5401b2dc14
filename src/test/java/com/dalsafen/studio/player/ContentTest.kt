package com.dalsafen.studio.player

import android.os.Looper
import android.view.TextureView
import android.webkit.WebView
import com.dalsafen.studio.player.stubs.MacFiles
import java.io.File
import java.time.Duration
import kotlin.random.Random
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The content screen, opened directly behind the licence gate, and ContentStore's own rules. */
@RunWith(RobolectricTestRunner::class)
class ContentTest {
    private val folder = File(app().cacheDir, "mac").apply { mkdirs() }
    private val clip = File(folder, "clip.mp4").apply { writeBytes(Random.nextBytes(200_000)) }
    private val mac = MacFiles(folder)
    private val videos = File(app().filesDir, "videos")

    private fun behindGate() = launch().apply { showContent() }

    /** Where ContentStore keeps the video of [config] once it is verified. */
    private fun stored(config: JSONObject) = File(videos, config.getJSONObject("video").getString("sha256").take(32) + ".mp4")

    @Test
    fun aWebConfigLoadsItsUrlAndReloadsEveryFewMinutes() {
        val activity = behindGate()
        activity.content.apply(JSONObject("""{"revision":1,"kind":"web","url":"https://example.org/","reload":2}"""))
        val web = activity.onScreen<WebView>().single()
        assertEquals("https://example.org/", shadowOf(web).lastLoadedUrl)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2))
        assertEquals(1, shadowOf(web).reloadInvocations)
        activity.content.paused = true
        assertTrue(shadowOf(web).wasOnPauseCalled())
    }

    @Test
    fun aVideoDownloadsThenPlaysLoopingMutedAndPauses() {
        val activity = behindGate()
        activity.content.apply(mac.videoConfig(clip))
        assertTrue(texts(activity).single().startsWith("Downloading"))
        until { activity.onScreen<TextureView>().isNotEmpty() }
        val texture = activity.onScreen<TextureView>().single()
        handSurface(activity, texture)
        until { activity.player?.isPlaying == true }
        val player = activity.player!!
        assertTrue(player.isLooping)
        assertEquals(0f, shadowOf(player).leftVolume)
        activity.content.paused = true
        assertFalse(player.isPlaying)
        assertSame(texture, activity.onScreen<TextureView>().single())
    }

    @Test
    fun aDamagedVideoIsReported() {
        val activity = behindGate()
        activity.content.apply(mac.videoConfig(clip).apply { getJSONObject("video").put("sha256", "00".repeat(32)) })
        until { texts(activity) == listOf("The video arrived damaged: send it again") }
    }

    @Test
    fun aStaleRevisionIsIgnoredAndSupersededFilesAreDeleted() {
        val content = ContentStore(app())
        File(videos, "old.mp4").writeText("old")
        File(videos, "next.mp4.part").writeText("next")
        content.apply(JSONObject("""{"revision":5,"kind":"web","url":"https://a.example/"}"""))
        content.apply(JSONObject("""{"revision":4,"kind":"web","url":"https://b.example/"}"""))
        assertEquals("https://a.example/", content.title)
        assertEquals(listOf("next.mp4.part"), videos.list()!!.toList())
    }

    @Test
    fun aDownloadResumesWithRangeFromItsPartialFileOrStartsOverWhenThatIsWhole() {
        fun playsAfter(config: JSONObject, part: ByteArray) {
            val content = ContentStore(app())
            File(stored(config).path + ".part").writeBytes(part)
            content.apply(config)
            until { content.state != "downloading" }
            assertEquals("playing", content.state)
        }
        val config = mac.videoConfig(clip)
        // The partial file holds other bytes than the Mac's: only a resumed download matches the hash.
        val kept = Random.nextBytes(50_000)
        config.getJSONObject("video").put("sha256", Crypto.hex(Crypto.sha256(kept + clip.readBytes().copyOfRange(50_000, 200_000))))
        playsAfter(config, kept)
        playsAfter(mac.videoConfig(clip), clip.readBytes())
    }

    @Test
    fun aNewerConfigStaysWhenAnOlderDownloadFinishesAfterIt() {
        val config = mac.videoConfig(clip)
        val content = ContentStore(app())
        content.apply(config)
        val end = System.currentTimeMillis() + 10_000
        while (!stored(config).exists() && System.currentTimeMillis() < end) Thread.sleep(10)
        Thread.sleep(100)   // the download has posted its commit, which the main looper has not run yet
        content.apply(JSONObject("""{"revision":${config.getLong("revision") + 1},"kind":"web","url":"https://a.example/"}"""))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("https://a.example/", content.title)
    }

    @Test
    fun aVideoTheMacNoLongerOffersIsReported() {
        val content = ContentStore(app())
        content.apply(mac.videoConfig(clip).apply { getJSONObject("video").put("url", mac.base + "gone.mp4") })
        until { content.state == "error" }
        assertEquals("The Mac no longer offers this video: send it again", content.error)
    }
}
