package edu.ixsavik.attendsync

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.SystemClock
import android.provider.Settings

import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val phone = AppRunner()
    private val app = RuntimeEnvironment.getApplication()
    private val server = AttendanceServer(0, "A1B2=CS101", "BEEF=MA202")
    private val url = "http://127.0.0.1:${server.port()}"

    init {
        BleCheckInState.checkInCount = 0
    }

    @After
    fun stopServer() = server.stop()

    private fun play(vararg steps: String) = steps.map { phone.step(it) }.last()
    private fun reply(vararg steps: String) = JSONObject(play(*steps).lines()[0])
    private fun error(vararg steps: String) = reply(*steps).getJSONObject("error").getString("message")
    private fun fields(json: JSONObject, vararg keys: String) = keys.joinToString(" ") { "${json.opt(it)}" }
    private fun status(vararg keys: String) = fields(reply("BleAutoCheckIn.status").getJSONObject("data"), *keys)
    private fun start() = play("grant BLUETOOTH_SCAN", """BleAutoCheckIn.start {"serverUrl":"$url"}""")

    @Test
    fun appStartsWithBothPlugins() {
        assertEquals("true true", "${reply("BleAdvertiser.stopAdvertising")["success"]} ${reply("BleAutoCheckIn.status")["success"]}")
        assertEquals("AttendSync", app.getString(R.string.app_name))
        assertEquals("edu.ixsavik.attendsync:style/AppTheme.NoActionBarLaunch", app.resources.getResourceName(R.style.AppTheme_NoActionBarLaunch))
    }

    @Test
    fun broadcastsPayloadBytesThenStopsTwice() {
        play("grant BLUETOOTH_ADVERTISE", """BleAdvertiser.startAdvertising {"hexPayload":" 0aFF "}""")
        assertEquals("on air: 0aff", play("air"))
        play("BleAdvertiser.stopAdvertising")
        assertEquals("on air: nothing true", play("air") + " " + reply("BleAdvertiser.stopAdvertising")["success"])
    }

    @Test
    fun broadcastRejections() {
        assertEquals("Bluetooth advertise permission was denied", error("""BleAdvertiser.startAdvertising {"hexPayload":"ab"}"""))
        assertEquals("hexPayload must be a valid even-length hex string", error("grant BLUETOOTH_ADVERTISE", """BleAdvertiser.startAdvertising {"hexPayload":"abc"}"""))
        assertEquals("Bluetooth is not enabled on this device", error("bluetooth off", """BleAdvertiser.startAdvertising {"hexPayload":"ab"}"""))
    }

    @Test
    fun startsAutoCheckIn() {
        val begun = SystemClock.uptimeMillis()
        val out = play("grant BLUETOOTH_SCAN", """BleAutoCheckIn.start {"serverUrl":"x//"}""")
        assertEquals("true scanning", fields(JSONObject(out.lines()[0]).getJSONObject("data"), "enabled", "phase"))
        assertEquals("true x", "${SystemClock.uptimeMillis() - begun >= 1000 && "service started" in out} " + BleCheckInService.prefs(app).getString("serverUrl", null))
    }

    @Test
    fun startRejections() {
        assertEquals("serverUrl is required", error("BleAutoCheckIn.start"))
        assertEquals("PERMISSION_DENIED", reply("""BleAutoCheckIn.start {"serverUrl":"x"}""").getJSONObject("error").getString("code"))
    }

    @Test
    fun hearsTokenAndChecksIn() {
        start()
        play("cookie $url session=alice", "hear A1B2 -60")
        assertEquals("1 CS101 Checked in to CS101", status("checkInCount", "lastUnitCode", "lastMessage"))
    }

    @Test
    fun refusedCheckInPauses() {
        start()
        play("hear A1B2 -60")
        assertEquals("Sign in to check in", status("lastError"))
        play("cookie $url session=alice", "BleAutoCheckIn.resume", "hear 0000 -60")
        assertEquals("paused No class is open for this code", status("phase", "lastError"))
    }

    @Test
    fun stopsAutoCheckIn() {
        start()
        val out = play("BleAutoCheckIn.stop")
        assertEquals("false stopped", fields(JSONObject(out.lines()[0]).getJSONObject("data"), "enabled", "phase"))
        assertEquals("service stopped", out.lines().last())
    }

    @Test
    fun resumeScansAgain() {
        start()
        play("cookie $url session=alice", "hear A1B2 -60", "BleAutoCheckIn.resume")
        assertEquals("scanning", status("phase"))
        play("hear BEEF -60")
        assertEquals("2 MA202", status("checkInCount", "lastUnitCode"))
    }

    @Test
    fun statusShowsFreshSignalBelowMinimum() {
        start()
        play("hear A1B2 -90")
        assertEquals("-90 0", status("rssi", "checkInCount"))
        play("wait 10")
        assertEquals("null", status("rssi"))
    }

    @Test
    fun opensSettingsScreens() {
        assertEquals("screen " + Settings.ACTION_APP_NOTIFICATION_SETTINGS, play("BleAutoCheckIn.openNotificationSettings").lines().last())
        val details = ComponentName("com.android.settings", "AppDetails")
        shadowOf(app).checkActivities(true)
        shadowOf(app.packageManager).addActivityIfNotPresent(details)
        shadowOf(app.packageManager).addIntentFilterForActivity(details,
            IntentFilter(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("package") })
        assertEquals("screen " + Settings.ACTION_APPLICATION_DETAILS_SETTINGS, play("BleAutoCheckIn.openBatterySettings").lines().last())
    }

    @Test
    fun relaunchRestartsServiceWhenPermitted() {
        start()
        assertEquals("service started", play("relaunch"))
        assertEquals("", play("deny BLUETOOTH_SCAN", "relaunch"))
    }

    @Test
    fun bootRestartsServiceWhenEnabled() {
        assertEquals("", play("boot"))
        start()
        assertEquals("service started", play("boot"))
    }
}
