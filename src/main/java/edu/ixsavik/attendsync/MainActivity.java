package edu.ixsavik.attendsync;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Register custom BLE plugins before the Capacitor bridge initialises
    registerPlugin(BleAdvertiserPlugin.class);
    registerPlugin(BleAutoCheckInPlugin.class);
    // Calling this before registerPlugin would leave both BLE plugins out of the bridge.
    super.onCreate(savedInstanceState);
  }
}
