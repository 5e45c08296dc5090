/*
 * Starts and stops a Bluetooth LE advertisement whose service data is a byte payload sent from
 * JavaScript as a hex string. startAdvertising checks the argument, then either asks for the
 * advertise permission (Android 12+) and continues in startAdvertisingWithPermission, or goes
 * straight to doStartAdvertising. doStartAdvertising decodes the hex, checks the adapter, stops
 * any earlier advertisement and starts a new one. The advertiser and callback fields hold the
 * single active advertisement so that stopAdvertising and handleOnDestroy can end it.
 */
package edu.ixsavik.attendsync

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.bluetooth.le.BluetoothLeAdvertiser
import android.content.Context
import android.os.Build
import android.os.ParcelUuid

import com.getcapacitor.PermissionState
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.annotation.Permission
import com.getcapacitor.annotation.PermissionCallback

import java.util.UUID

// Exposed to JS as the "BleAdvertiser" plugin.
// Broadcasts the hex payload as BLE "Service Data" under SERVICE_UUID.
@CapacitorPlugin(
    name = "BleAdvertiser",
    // BLUETOOTH_ADVERTISE only exists on Android 12+ (SDK 31).
    // On older devices no runtime permission is requested.
    permissions = [
        Permission(
            alias   = "BLUETOOTH_ADVERTISE",
            strings = [Manifest.permission.BLUETOOTH_ADVERTISE],
        ),
    ],
)
class BleAdvertiserPlugin : Plugin() {

    // Service UUID the payload is advertised under.
    companion object {
        /**
         * Fixed UUID under which addServiceData places the payload bytes.
         */
        val SERVICE_UUID: ParcelUuid =
            ParcelUuid(UUID.fromString("8675b813-e33c-4726-bdea-7a94047b622f"))
    }

    /**
     * Set together with advertiseCallback when advertising starts and cleared together in
     * stopAdvertisingInternal; both are needed to stop the advertisement.
     */
    private var advertiser: BluetoothLeAdvertiser? = null
    private var advertiseCallback: AdvertiseCallback? = null

    @PluginMethod
    fun startAdvertising(call: PluginCall) {
        val hexPayload = call.getString("hexPayload")
        // Rejects both a missing argument and "", so the later non-null assertion in
        // doStartAdvertising always holds.
        if (hexPayload.isNullOrEmpty()) {
            call.reject("hexPayload is required")
            return
        }

        // Request runtime BLE advertise permission on Android 12+.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // The call is kept and handed to startAdvertisingWithPermission once the user answers
            // the permission prompt.
            requestPermissionForAlias("BLUETOOTH_ADVERTISE", call, "startAdvertisingWithPermission")
        } else {
            doStartAdvertising(call)
        }
    }

    @PermissionCallback
    private fun startAdvertisingWithPermission(call: PluginCall) {
        // Runs only after the prompt, so a denial here ends the call without touching Bluetooth.
        if (getPermissionState("BLUETOOTH_ADVERTISE") != PermissionState.GRANTED) {
            call.reject("Bluetooth advertise permission was denied")
            return
        }
        doStartAdvertising(call)
    }

    private fun doStartAdvertising(call: PluginCall) {
        // Safe to assert non-null because startAdvertising rejected null and empty values before
        // either path reaches here.
        val hexPayload = call.getString("hexPayload")!!

        val bytes: ByteArray = try {
            hexToBytes(hexPayload)
        } catch (e: Exception) {
            // hexToBytes throws IllegalArgumentException for odd length or non-hex characters;
            // both become this one rejection.
            call.reject("hexPayload must be a valid even-length hex string")
            return
        }

        val bluetoothAdapter: BluetoothAdapter? =
            (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled) {
            call.reject("Bluetooth is not enabled on this device")
            return
        }

        val ble = bluetoothAdapter.bluetoothLeAdvertiser
        if (ble == null) {
            call.reject("This device does not support BLE advertising")
            return
        }

        // Stops the earlier advertisement first; otherwise the fields below would be overwritten
        // and the old one could no longer be stopped.
        stopAdvertisingInternal()

        val settings = AdvertiseSettings.Builder()
            .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
            .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
            .setConnectable(false)
            .build()

        val data = AdvertiseData.Builder()
            .setIncludeDeviceName(false)
            .addServiceData(SERVICE_UUID, bytes)
            .build()

        // The JS promise settles only here, asynchronously, once the stack reports whether
        // advertising actually began.
        val callback = object : AdvertiseCallback() {
            override fun onStartSuccess(settingsInEffect: AdvertiseSettings?) {
                call.resolve()
            }

            override fun onStartFailure(errorCode: Int) {
                call.reject("Failed to start advertising (error code $errorCode)")
            }
        }

        // Stored before the start call so a stop request arriving meanwhile can still find the
        // advertisement.
        advertiser = ble
        advertiseCallback = callback
        ble.startAdvertising(settings, data, callback)
    }

    @PluginMethod
    fun stopAdvertising(call: PluginCall) {
        stopAdvertisingInternal()
        call.resolve()
    }

    private fun stopAdvertisingInternal() {
        val ble = advertiser
        val callback = advertiseCallback
        if (ble != null && callback != null) {
            try {
                ble.stopAdvertising(callback)
            } catch (_: Exception) {
                // Already stopped or the adapter was turned off — ignore.
            }
        }
        // Cleared even when stopAdvertising threw, so a later start never retries a stale
        // callback.
        advertiser = null
        advertiseCallback = null
    }

    override fun handleOnDestroy() {
        stopAdvertisingInternal()
    }

    /**
     * Surrounding whitespace is trimmed first, then each pair of characters becomes one byte.
     * Example: "a1" gives hi 10, lo 1, (10 shl 4) + 1 = 161, stored as the signed byte -95. An
     * empty result is impossible here because callers already rejected "".
     */
    private fun hexToBytes(hex: String): ByteArray {
        val clean = hex.trim()
        require(clean.length % 2 == 0) { "hex string must have an even length" }
        val out = ByteArray(clean.length / 2)
        for (i in out.indices) {
            val hi = Character.digit(clean[i * 2], 16)
            val lo = Character.digit(clean[i * 2 + 1], 16)
            // Character.digit returns -1 for any character that is not a base-16 digit.
            require(hi >= 0 && lo >= 0) { "invalid hex character" }
            out[i] = ((hi shl 4) + lo).toByte()
        }
        return out
    }
}
