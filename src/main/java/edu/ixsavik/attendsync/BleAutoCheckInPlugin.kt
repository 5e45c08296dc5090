/*
 * Lets JavaScript turn Bluetooth auto check-in on and off and read its status, with the work done
 * by the foreground BleCheckInService. start saves the server URL, works out which runtime
 * permissions this Android version needs, and reaches enableAndStart either directly or through
 * afterPermissions. The "enabled" flag in BleCheckInService.prefs is shared with load and
 * BleCheckInRestartReceiver, which restart the service only while it is true. statusObject
 * combines those preferences, PowerManager and notification state with the live fields of
 * BleCheckInState.
 */
package edu.ixsavik.attendsync

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.webkit.CookieManager

import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

import com.getcapacitor.JSObject
import com.getcapacitor.PermissionState
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.annotation.Permission
import com.getcapacitor.annotation.PermissionCallback

/**
 * JS bridge for Bluetooth auto check-in: requests the needed permissions,
 * starts and stops the foreground BleCheckInService and reports its status.
 */
@CapacitorPlugin(
    name = "BleAutoCheckIn",
    permissions = [
        Permission(alias = "bluetoothScan", strings = [Manifest.permission.BLUETOOTH_SCAN]),
        Permission(alias = "location", strings = [Manifest.permission.ACCESS_FINE_LOCATION]),
        Permission(alias = "notifications", strings = [Manifest.permission.POST_NOTIFICATIONS]),
    ],
)
class BleAutoCheckInPlugin : Plugin() {

    /**
     * Runs when the plugin loads: if check-in was left enabled and scan permission is still held,
     * the service is started again with no JS call.
     */
    override fun load() {
        val prefs = BleCheckInService.prefs(context)
        if (prefs.getBoolean("enabled", false) &&
            BleCheckInService.hasScanPermission(context)
        ) {
            startService()
        }
    }

    @PluginMethod
    fun start(call: PluginCall) {
        // Trailing slashes are removed, e.g. "abc//" becomes "abc"; an input of only slashes
        // becomes blank and is rejected.
        val serverUrl = call.getString("serverUrl")?.trimEnd('/')
        if (serverUrl.isNullOrBlank()) {
            call.reject("serverUrl is required")
            return
        }

        // Saved before any permission prompt, so the URL stays stored even if the user then denies
        // permission.
        BleCheckInService.prefs(context)
            .edit()
            .putString("serverUrl", serverUrl)
            .apply()

        // Aliases still missing. Android 12+ needs bluetoothScan, and older versions need fine
        // location instead. Android 13+ also asks for notifications. Example: on Android 13 with
        // nothing granted, the list is ["bluetoothScan", "notifications"].
        val requests = mutableListOf<String>()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (getPermissionState("bluetoothScan") != PermissionState.GRANTED) {
                requests.add("bluetoothScan")
            }
        } else if (getPermissionState("location") != PermissionState.GRANTED) {
            requests.add("location")
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            getPermissionState("notifications") != PermissionState.GRANTED
        ) {
            requests.add("notifications")
        }

        if (requests.isEmpty()) {
            enableAndStart(call)
        } else {
            requestPermissionForAliases(requests.toTypedArray(), call, "afterPermissions")
        }
    }

    @PermissionCallback
    private fun afterPermissions(call: PluginCall) {
        // Only scan permission is required. A refused notifications permission does not stop
        // check-in from being enabled.
        if (!BleCheckInService.hasScanPermission(context)) {
            call.reject(
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    "Allow \"Nearby devices\" for AttendSync to use Bluetooth auto check-in."
                } else {
                    "Allow location access for AttendSync to use Bluetooth auto check-in."
                },
                "PERMISSION_DENIED",
            )
            return
        }
        enableAndStart(call)
    }

    private fun enableAndStart(call: PluginCall) {
        // Writes the WebView's cookies to persistent storage before the service starts.
        CookieManager.getInstance().flush()
        // Set before the service is started, so load and the restart receiver treat check-in as on
        // from now on.
        BleCheckInService.prefs(context)
            .edit()
            .putBoolean("enabled", true)
            .apply()

        try {
            startService()
        } catch (e: Exception) {
            call.reject("Could not start Bluetooth auto check-in: ${e.message}")
            return
        }

        // Give the service a moment to start before returning the current
        // status snapshot.
        Handler(Looper.getMainLooper()).postDelayed({ call.resolve(statusObject()) }, 1_000L)
    }

    @PluginMethod
    fun stop(call: PluginCall) {
        // Cleared before stopping the service so load and the restart receiver will not start it
        // again.
        BleCheckInService.prefs(context)
            .edit()
            .putBoolean("enabled", false)
            .apply()
        context.stopService(Intent(context, BleCheckInService::class.java))
        call.resolve(statusObject())
    }

    @PluginMethod
    fun resume(call: PluginCall) {
        BleCheckInService.requestResume()
        call.resolve()
    }

    @PluginMethod
    fun status(call: PluginCall) {
        call.resolve(statusObject())
    }

    @PluginMethod
    fun openNotificationSettings(call: PluginCall) {
        // Android 8+ opens this app's notification settings; older versions fall back to the app
        // details page.
        val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
        } else {
            Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:${context.packageName}"),
            )
        }.apply { flags = Intent.FLAG_ACTIVITY_NEW_TASK }
        context.startActivity(intent)
        call.resolve()
    }

    @PluginMethod
    fun openBatterySettings(call: PluginCall) {
        val intent = Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }
        // If the battery-optimization screen cannot be opened, the app details page is shown
        // instead; either way the call resolves.
        try {
            context.startActivity(intent)
        } catch (_: Exception) {
            context.startActivity(
                Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:${context.packageName}"),
                ).apply { flags = Intent.FLAG_ACTIVITY_NEW_TASK },
            )
        }
        call.resolve()
    }

    /**
     * Uses the same action string as BleCheckInRestartReceiver.
     */
    private fun startService() {
        ContextCompat.startForegroundService(
            context,
            Intent(context, BleCheckInService::class.java)
                .setAction("edu.ixsavik.attendsync.action.START_BLE_AUTO_CHECKIN"),
        )
    }

    /**
     * Diagnostics are filtered by whether the service is running. phase reads "stopped" when it is
     * not, and rssi is null unless the service runs and the last reading is under 10 s old.
     */
    private fun statusObject(): JSObject {
        val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        val prefs = BleCheckInService.prefs(context)
        val running = BleCheckInService.isRunning()
        return JSObject().apply {
            put("enabled", prefs.getBoolean("enabled", false))
            put("running", running)
            put(
                "ignoringBatteryOptimizations",
                powerManager.isIgnoringBatteryOptimizations(context.packageName),
            )
            put("lastError", prefs.getString("lastError", null))
            // Live scanner diagnostics.
            put("phase", if (running) BleCheckInState.phase else "stopped")
            put("rssi", if (running && BleCheckInState.signalIsFresh()) BleCheckInState.rssi else null)
            put("minRssi", BleCheckInState.minRssi)
            put("notificationsEnabled", NotificationManagerCompat.from(context).areNotificationsEnabled())
            // Last check-in result.
            put("checkInCount", BleCheckInState.checkInCount)
            put("lastUnitCode", BleCheckInState.lastUnitCode)
            put("lastMessage", BleCheckInState.lastMessage)
        }
    }
}
