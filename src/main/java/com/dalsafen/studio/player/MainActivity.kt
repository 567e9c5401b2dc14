/*
 * The kiosk's only screen. The licence gate picks what shows: activation while the device is not
 * activated, a no-licence line while its signed statement is missing or invalid, and otherwise the
 * content from a Mac, received by the LAN listener. Every content change is reported to the
 * subscription server together with the battery readings of the last 30 minutes.
 */
package com.dalsafen.studio.player

import android.app.Activity
import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Matrix
import android.media.MediaPlayer
import android.os.BatteryManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.text.InputType
import android.view.Gravity
import android.view.MotionEvent
import android.view.TextureView
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import org.json.JSONArray
import org.json.JSONObject

class MainActivity : Activity() {
    val main = Handler(Looper.getMainLooper())
    lateinit var content: ContentStore
    lateinit var server: Server
    var player: MediaPlayer? = null

    private lateinit var licence: LicenceStore
    private lateinit var machineId: String
    private var listener: LanListener? = null
    /** The device name the server gave, shown while waiting. */
    private var name: String? = null
    /** Battery readings as (time ms, percent), oldest first. */
    val battery = mutableListOf<Pair<Long, Int>>()
    /** Times of the recent taps; five within 3 s open the deactivation dialog. */
    private val taps = mutableListOf<Long>()
    private var onContent = false
    /** The config whose video or web view is on screen, and whether it shows paused. */
    private var shown: String? = null
    private var shownPaused = false
    private var web: WebView? = null

    private val batteryReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
            if (level < 0) return
            val now = System.currentTimeMillis()
            battery.add(now to level * 100 / intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100))
            battery.removeAll(BatteryAgeFilter(now))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        machineId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
        licence = LicenceStore(this)
        server = Server(this, machineId)
        content = ContentStore(this)
        server.snapshot = {
            battery.removeAll(BatteryAgeFilter(System.currentTimeMillis()))
            content.status().put("battery", JSONArray(battery.map { JSONArray().put(it.first).put(it.second) }))
        }
        server.onLicence = { licence.statement = it; gate() }
        server.onRejected = { licence.revoked = true; server.configure(""); gate() }
        server.onName = { name = it; if (onContent) render() }
        content.onChange = { server.send("state"); if (onContent) render() }
        registerReceiver(batteryReceiver, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        if (licence.isActivated) server.configure(licence.secret)
        gate()
    }

    override fun onDestroy() {
        unregisterReceiver(batteryReceiver)
        listener?.stop()
        player?.release()
        super.onDestroy()
    }

    /** Shows what the licence allows: activation, the no-licence line, or the content. */
    fun gate() {
        val licensed = licence.isLicensed(machineId)
        if (!licensed) { listener?.stop(); listener = null }
        when {
            !licence.isActivated -> showActivation()
            !licensed -> show(text("This display holds no valid licence for ${licence.orgName}."))
            else -> {
                showContent()
                if (listener == null) listener = LanListener(this, licence.lanKey, machineId).also { it.start() }
            }
        }
    }

    private fun showActivation() {
        val code = EditText(this).apply {
            hint = "Activation code"
            inputType = InputType.TYPE_CLASS_PHONE
            addTextChangedListener(DigitGroupWatcher())
        }
        val label = EditText(this).apply { hint = "Display name" }
        val message = TextView(this)
        val activate = Button(this).apply { text = "Activate" }
        activate.setOnClickListener {
            val body = JSONObject().put("device", machineId).put("code", code.text.filter { it.isDigit() }.toString())
            server.activate(body) { resp, error ->
                if (resp == null) {
                    message.text = error
                } else {
                    licence.secret = resp.optString("secret")
                    licence.lanKey = resp.optString("lanKey")
                    licence.orgName = resp.optString("orgName")
                    licence.statement = resp.optString("licence")
                    licence.revoked = false
                    label.text.toString().takeIf { it.isNotBlank() }?.let { server.label = it }
                    server.configure(licence.secret)
                    gate()
                }
            }
        }
        show(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            listOf(code, label, activate, message).forEach { addView(it) }
        })
    }

    /** The content screen; it follows every content change until the gate shows another. */
    fun showContent() {
        onContent = true
        render()
    }

    private fun render() {
        when (content.state) {
            "waiting" -> return show(text(listOfNotNull(name, "Waiting for content from a Mac").joinToString("\n")), true)
            "downloading" -> return show(text("Downloading ${content.title}\n${content.progress ?: 0}%"), true)
            "error" -> return show(text(content.error.orEmpty()), true)
        }
        val config = content.config ?: return
        val json = config.toString()
        if (json != shown) {
            val view = if (content.kind == "video") video(config) else web(config)
            show(view, true)
            shown = json
            web = view as? WebView
        }
        if (content.paused != shownPaused) {
            shownPaused = content.paused
            if (shownPaused) { player?.pause(); web?.onPause() } else { player?.start(); web?.onResume() }
        }
    }

    private fun video(config: JSONObject) = TextureView(this).also {
        it.surfaceTextureListener =
            VideoSurfaceListener(content.videoFile!!, config, this, it, config.optBoolean("fill"))
    }

    private fun web(config: JSONObject) = WebView(this).also {
        it.settings.javaScriptEnabled = true
        it.webViewClient = WebViewClient()
        it.loadUrl(config.optString("url"))
        val minutes = config.optInt("reload")
        if (minutes > 0) main.postDelayed(ReloadTask(it, this, minutes), minutes * 60_000L)
    }

    private fun text(line: String) = TextView(this).apply {
        text = line
        textSize = 28f
        gravity = Gravity.CENTER
    }

    /** Replaces the screen; a video leaving it releases its player. */
    private fun show(view: View, keepContent: Boolean = false) {
        onContent = keepContent
        player?.release(); player = null
        web = null; shown = null; shownPaused = false
        setContentView(view)
    }

    /**
     * Sets [texture]'s transform so that the video keeps its aspect ratio, centred: inside the view,
     * or with [fill] covering it.
     */
    fun scale(texture: TextureView, videoWidth: Int, videoHeight: Int, fill: Boolean) {
        val width = texture.width.toFloat()
        val height = texture.height.toFloat()
        // The view stretches the video to its own size; undo that, then scale by the one factor.
        val factor = if (fill) maxOf(width / videoWidth, height / videoHeight)
                     else minOf(width / videoWidth, height / videoHeight)
        texture.setTransform(Matrix().apply {
            setScale(videoWidth * factor / width, videoHeight * factor / height, width / 2, height / 2)
        })
    }

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        if (event.actionMasked == MotionEvent.ACTION_DOWN) {
            taps.removeAll(StaleCheck(event.eventTime))
            taps.add(event.eventTime)
            if (taps.size >= 5) { taps.clear(); confirmDeactivation() }
        }
        return super.dispatchTouchEvent(event)
    }

    private fun confirmDeactivation() {
        AlertDialog.Builder(this)
            .setMessage("Deactivate this display?")
            .setPositiveButton("Deactivate") { _, _ ->
                server.deactivate { licence.clear(); server.configure(""); gate() }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }
}
