/*
 * Stand-in for the phone's Bluetooth radio when it advertises: like the real stack, it reports a
 * started advertisement to its callback on the main thread, and it keeps what is on air until that
 * callback is stopped, for the runner's "air" step. (Robolectric's own shadow reports nothing.)
 */
package edu.ixsavik.attendsync;

import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(BluetoothLeAdvertiser.class)
public class ShadowRadioAdvertiser {
    private AdvertiseCallback callback;
    AdvertiseData onAir;

    @Implementation
    protected void startAdvertising(AdvertiseSettings settings, AdvertiseData data, AdvertiseCallback callback) {
        this.callback = callback;
        onAir = data;
        new Handler(Looper.getMainLooper()).post(() -> callback.onStartSuccess(settings));
    }

    @Implementation
    protected void stopAdvertising(AdvertiseCallback callback) {
        if (callback == this.callback) {
            this.callback = null;
            onAir = null;
        }
    }
}
