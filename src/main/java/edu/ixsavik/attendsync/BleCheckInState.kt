/*
 * Holds live scan and check-in values written and read across threads without locking. Each field
 * is @Volatile, so a single write is seen by other threads, but a group of fields is not updated
 * as one.
 */
package edu.ixsavik.attendsync

import android.os.SystemClock

/** Shared runtime diagnostics for the native BLE service and JS bridge. */
object BleCheckInState {
    const val DEFAULT_MIN_RSSI = -70
    private const val SIGNAL_FRESH_MS = 10_000L

    @Volatile
    var phase = "idle"
    @Volatile
    var rssi: Int? = null
    @Volatile
    var minRssi = DEFAULT_MIN_RSSI
    @Volatile
    var signalAt = 0L
    @Volatile
    var checkInCount = 0
    @Volatile
    var lastUnitCode: String? = null
    @Volatile
    var lastMessage: String? = null

    /**
     * True while a reading exists and is under 10 000 ms old. Example: signalAt 5000 is fresh at
     * 14000 and stale at 15000.
     */
    fun signalIsFresh() =
        rssi != null && SystemClock.elapsedRealtime() - signalAt < SIGNAL_FRESH_MS

    /**
     * Resets only scanner diagnostics; checkInCount, lastUnitCode and lastMessage are kept.
     */
    fun reset() {
        phase = "idle"
        rssi = null
        minRssi = DEFAULT_MIN_RSSI
        signalAt = 0L
    }
}
