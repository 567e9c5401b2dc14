package com.dalsafen.studio.player

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.BatteryManager
import android.view.MotionEvent
import android.view.TextureView
import android.widget.Button
import android.widget.EditText
import com.dalsafen.studio.player.stubs.SubscriptionServer
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private fun activate(activity: MainActivity, code: String, name: String = "") {
        val (codeField, nameField) = activity.onScreen<EditText>()
        codeField.setText(code)
        nameField.setText(name)
        activity.onScreen<Button>().single().performClick()
    }

    @Test
    fun activationShowsTheRefusalOrThatTheServerIsUnreachable() {
        val activity = launch(SubscriptionServer().endpoint)
        activate(activity, "12a34567")
        assertEquals("123-456", activity.onScreen<EditText>()[0].text.toString())
        until { "This activation code is not valid." in texts(activity) }

        val down = Answering(503)
        activity.server.endpoint = down.url
        activate(activity, "654321")
        until { "Server unreachable. Check the network and try again." in texts(activity) }
        assertEquals("{\"device\":\"display-1\",\"code\":\"654321\"}", down.bodies.take().toString())
    }

    @Test
    fun acceptedActivationIsStoredAndTheGateAsksForALicence() {
        val server = Answering(200, """{"secret":"s1","lanKey":"k1","orgName":"Acme"}""")
        val activity = launch(server.url)
        activate(activity, "123456", "Lobby")
        until { "This display holds no valid licence for Acme." in texts(activity) }
        val licence = LicenceStore(activity)
        assertEquals(listOf("s1", "k1"), listOf(licence.secret, licence.lanKey))
        assertEquals("Lobby", activity.server.label)
    }

    @Test
    fun aRejectedReportBringsBackActivation() {
        val activity = launch(Answering(401).url, secret = "s1")
        activity.content.paused = true
        until { "Activate" in texts(activity) }
        assertTrue(LicenceStore(activity).revoked)
    }

    @Test
    fun aReportCarriesTheStatusAndTheLastHalfHourOfBattery() {
        val server = Answering(200)
        val activity = launch(server.url, secret = "s1")
        activity.battery.add(System.currentTimeMillis() - 31 * 60_000L to 90)
        activity.sendBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_LEVEL, 40).putExtra(BatteryManager.EXTRA_SCALE, 50))
        until { activity.battery.last().second == 80 }
        activity.content.paused = true
        val report = server.bodies.poll(10, TimeUnit.SECONDS)!!
        assertEquals(listOf("state", "waiting", "display-1", "s1"),
            listOf("event", "state", "device", "secret").map(report::getString))
        assertEquals(1, report.getJSONArray("battery").length())
        assertEquals(80, report.getJSONArray("battery").getJSONArray(0).getInt(1))
    }

    @Test
    fun fiveTapsWithinThreeSecondsDeactivate() {
        val server = Answering(200)
        val activity = launch(server.url, secret = "s1")
        for (at in listOf(0L, 1000, 2000, 3000, 3500)) {
            activity.dispatchTouchEvent(MotionEvent.obtain(at, at, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        }
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        activity.dispatchTouchEvent(MotionEvent.obtain(3600, 3600, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        until { "Activate" in texts(activity) }
        assertEquals("s1", server.bodies.take().getString("secret"))
        assertFalse(LicenceStore(activity).isActivated)
    }

    @Test
    fun scaleKeepsTheVideosAspectInsideOrCoveringTheView() {
        val activity = launch()
        val texture = TextureView(activity).apply { layout(0, 0, 1080, 1920) }
        val values = FloatArray(9)
        activity.scale(texture, 1920, 1080, false)
        texture.getTransform(null).getValues(values)
        assertArrayEquals(floatArrayOf(1f, 0f, 0f, 0f, 0.3164f, 656.25f, 0f, 0f, 1f), values, 0.01f)
        activity.scale(texture, 1920, 1080, true)
        texture.getTransform(null).getValues(values)
        assertArrayEquals(floatArrayOf(3.1605f, 0f, -1166.67f, 0f, 1f, 0f, 0f, 0f, 1f), values, 0.01f)
    }
}
