package com.dalsafen.studio.player

import android.util.Base64
import java.io.File
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules that reports and the licence gate rest on. */
@RunWith(RobolectricTestRunner::class)
class ServerTest {
    private val queueFile = File(app().filesDir, "report-queue.json")

    @Test
    fun queuedReportsGoOutInBatchesOfFifty() {
        queueFile.writeText(JSONArray(List(120) { JSONObject().put("event", "state") }).toString())
        val answering = Answering(200)
        val server = Server(app(), MACHINE).apply { endpoint = answering.url }
        server.configure("s1")
        val sizes = List(3) { answering.bodies.poll(10, TimeUnit.SECONDS)!!.getJSONArray("batch").length() }
        assertEquals(listOf(50, 50, 20), sizes)
    }

    @Test
    fun a401ClearsTheQueueAndRejectsTheDevice() {
        val server = Server(app(), MACHINE).apply { endpoint = Answering(401).url }
        var rejected = false
        server.onRejected = { rejected = true }
        server.configure("s1")
        server.send("state")
        until { rejected }
        assertEquals("[]", queueFile.readText())
    }

    @Test
    fun aNameIsHandedBackOnlyOnceTheServerEchoesTheLabel() {
        val answering = Answering(200, """{"name":"Hall"}""")
        val server = Server(app(), MACHINE).apply { endpoint = answering.url }
        val names = mutableListOf<String>()
        var licence = ""
        server.onName = { names += it }
        server.onLicence = { licence = it }
        server.label = "Lobby"
        server.configure("s1")
        server.send("state")
        assertEquals("Lobby", answering.bodies.poll(10, TimeUnit.SECONDS)!!.getString("label"))
        answering.body = """{"name":"Lobby","licence":"statement"}"""
        server.send("state")
        until { names.isNotEmpty() && licence.isNotEmpty() }
        assertEquals(listOf("Lobby"), names)
        assertEquals("statement", licence)
        assertNull(server.label)
    }

    @Test
    fun verifyRejectsMalformedAndForgedStatements() {
        fun encode(bytes: ByteArray) = Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
        val claims = """{"m":"$MACHINE","o":"org","i":0,"u":${Long.MAX_VALUE / 2000}}""".toByteArray()
        assertNull(LicenceStore.verify(encode(claims), MACHINE))
        assertNull(LicenceStore.verify(encode(claims) + "." + encode(ByteArray(64)), MACHINE))
    }
}
