/*
 * Restarts the check-in service after the device boots or this app is updated, but only if
 * check-in is still enabled and scan permission is held. A failed start is logged, not thrown, so
 * the broadcast completes either way.
 */
package edu.ixsavik.attendsync

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

import androidx.core.content.ContextCompat

class BleCheckInRestartReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Intents without an action, or with any other action, are ignored.
        val action = intent.action ?: return
        if (action != Intent.ACTION_BOOT_COMPLETED &&
            action != Intent.ACTION_MY_PACKAGE_REPLACED
        ) return
        if (!BleCheckInService.prefs(context).getBoolean("enabled", false)) return
        if (!BleCheckInService.hasScanPermission(context)) return
        Log.i("BleCheckInService", "Restarting after $action")
        try {
            ContextCompat.startForegroundService(
                context,
                Intent(context, BleCheckInService::class.java)
                    .setAction("edu.ixsavik.attendsync.action.START_BLE_AUTO_CHECKIN"),
            )
        } catch (e: Exception) {
            Log.w("BleCheckInService", "Could not restart after $action", e)
        }
    }
}
