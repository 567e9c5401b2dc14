/*
 * Builds a looping MediaPlayer when the TextureView's surface becomes available, prepares it
 * asynchronously and stores it on the activity, which then scales the view to the video's size.
 */
package com.dalsafen.studio.player

import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.view.Surface
import android.view.TextureView
import org.json.JSONObject
import java.io.File

// Plays [file] on a TextureView with MediaPlayer, looping, muted unless the config sets
// "muted" to false; starts once prepared unless the content is paused.
class VideoSurfaceListener(
    val file: File,
    val config: JSONObject,
    val activity: MainActivity,
    val texture: TextureView,
    val fill: Boolean
) : TextureView.SurfaceTextureListener {
    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
        val player = MediaPlayer()
        player.setDataSource(file.path)
        player.setSurface(Surface(surface))
        player.isLooping = true
        // optBoolean defaults to true, so only an explicit false keeps the sound on.
        if (config.optBoolean("muted", true)) player.setVolume(0f, 0f)
        player.setOnPreparedListener { mp ->
            activity.scale(texture, mp.videoWidth, mp.videoHeight, fill)
            // If content is paused, the prepared player stays stopped.
            if (!activity.content.paused) mp.start()
        }
        player.setOnErrorListener { _, what, _ ->
            activity.server.send("mediaFailed", "Video can't play (error $what)")
            // Returning true marks the error handled, so MediaPlayer won't also fire its
            // completion callback.
            true
        }
        player.prepareAsync()
        activity.player = player
    }

    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
        // Rescales with the stored player's video size whenever the view's size changes.
        activity.player?.let { activity.scale(texture, it.videoWidth, it.videoHeight, fill) }
    }

    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture) = true
    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {}
}
