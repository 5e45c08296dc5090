/* Stand-in for the web page, the phone's system and its radio: starts MainActivity under Robolectric
 * and plays a script (README), printing each step's outcome. Run: mvn -q test -Dtest=AppRunner -Dscript=FILE */
package edu.ixsavik.attendsync

import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.os.Looper
import android.webkit.CookieManager

import com.getcapacitor.MessageHandler

import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.*

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AppRunner {
    private var activity: ActivityController<MainActivity>? = null
    private var service: ServiceController<BleCheckInService>? = null
    private var answered: Any? = null
    private var callbackId = 0
    private val out = mutableListOf<String>()
    private val app get() = RuntimeEnvironment.getApplication()
    private val adapter get() = (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
    private val main get() = shadowOf(Looper.getMainLooper())

    init {
        Shadow.extract<ShadowBluetoothAdapter>(adapter).setEnabled(true)
    }

    @Test
    fun play() {
        File(System.getProperty("script") ?: return).forEachLine { line ->
            if (line.isNotBlank() && !line.startsWith("#")) println("> $line" + step(line).let { if (it.isEmpty()) "" else "\n$it" })
        }
    }

    /** Plays one step; returns what it printed, a plugin's reply first. */
    fun step(line: String): String {
        val words = line.trim().split(Regex("\\s+"))
        val permissions = words.drop(1).map { if ('.' in it) it else "android.permission.$it" }.toTypedArray()
        when (words[0]) {
            "grant" -> shadowOf(app).grantPermissions(*permissions)
            "deny" -> shadowOf(app).denyPermissions(*permissions)
            "bluetooth" -> Shadow.extract<ShadowBluetoothAdapter>(adapter).setEnabled(words[1] == "on")
            "cookie" -> { if (activity == null) launch(); CookieManager.getInstance().setCookie(words[1], words[2]) }
            "hear" -> hear(words[1], words[2].toInt())
            "air" -> out += "on air: " + (adapter.bluetoothLeAdvertiser?.let { Shadow.extract<ShadowRadioAdvertiser>(it).onAir }
                ?.serviceData?.get(BleAdvertiserPlugin.SERVICE_UUID)?.joinToString("") { "%02x".format(it) } ?: "nothing")
            "wait" -> Duration.ofMillis((words[1].toDouble() * 1000).toLong()).let { Thread.sleep(it.toMillis()); main.idleFor(it) }
            "relaunch" -> { close(); launch() }
            "boot" -> { close(); app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED)) }
            else -> call(words[0], line.trim().substringAfter(' ', "{}"))
        }
        android()
        return out.joinToString("\n").also { out.clear() }
    }

    private fun launch() {
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply { packageName = "com.google.android.webview"; versionName = "130.0.0.0" })
        activity = Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    private fun close() {
        service?.destroy()
        service = null
        activity?.pause()?.stop()?.destroy()
        activity = null
    }

    /** Posts the call as the page's JavaScript does, answers permission prompts, waits for the reply. */
    private fun call(pluginMethod: String, options: String) {
        if (activity == null) launch()
        val id = (++callbackId).toString()
        val webView = activity!!.get().bridge.webView
        (shadowOf(webView).getJavascriptInterface("androidBridge") as MessageHandler).postMessage(
            JSONObject().put("type", "message").put("callbackId", id).put("pluginId", pluginMethod.substringBefore('.'))
                .put("methodName", pluginMethod.substringAfter('.')).put("options", JSONObject(options)).toString(),
        )
        repeat(300) {
            android()
            val request = shadowOf(activity!!.get()).lastRequestedPermission
            if (request != null && request !== answered) {
                answered = request
                val results = request.requestedPermissions.map { app.checkSelfPermission(it) }.toIntArray()
                activity!!.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results)
            }
            val js = shadowOf(webView).lastEvaluatedJavascript ?: ""
            if ("\"callbackId\":\"$id\"" in js) return out.add(0, js.substringAfter("fromNative(").removeSuffix(")"))
            Thread.sleep(10)
            main.idleFor(Duration.ofMillis(100))
        }
        out.add(0, "no reply")
    }

    /** A nearby advertisement reaches each running scan whose filters it matches. */
    private fun hear(hex: String, rssi: Int) {
        val data = hex.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        val uuid = BleAdvertiserPlugin.SERVICE_UUID.uuid
        val record = ByteBuffer.allocate(18 + data.size).order(ByteOrder.LITTLE_ENDIAN).put((17 + data.size).toByte())
            .put(0x21).putLong(uuid.leastSignificantBits).putLong(uuid.mostSignificantBits).put(data).array()
        val result = ScanResult(adapter.getRemoteDevice("00:11:22:33:44:55"), ScanRecord.parseFromBytes(record), rssi, 0)
        val scans = adapter.bluetoothLeScanner?.let { Shadow.extract<ShadowBluetoothLeScanner>(it).activeScans }.orEmpty()
            .filter { scan -> scan.scanFilters().isEmpty() || scan.scanFilters().any { it.matches(result) } }
        scans.forEach { it.scanCallback()!!.onScanResult(1, result) }
        out += "heard by ${scans.size} scan(s)"
        for (i in 0 until 500) if (BleCheckInState.phase == "checking_in") Thread.sleep(10) else break
    }

    /** Android's part: runs what is due, starts and stops the service, prints screens opened. */
    private fun android() {
        idle()
        val system = shadowOf(app)
        while (system.nextStoppedService != null) service?.destroy()?.also { service = null; out += "service stopped" }
        while (true) {
            val intent = system.nextStartedService ?: break
            service = (service ?: Robolectric.buildService(BleCheckInService::class.java, intent).create())
                .withIntent(intent).startCommand(0, 1)
            out += "service started"
        }
        while (true) out += "screen " + (system.nextStartedActivity ?: break).action
        idle()
    }

    private fun idle() {
        ShadowLooper.getAllLoopers().forEach { if (it != Looper.getMainLooper() && it.thread.isAlive) shadowOf(it).idle() }
        main.idle()
    }
}
