/*
 * Starts the Capacitor bridge activity, registering the Bluetooth serial scanner plugin before the
 * bridge is created.
 */
package kr.lannolin.jaegosilsa;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(SppScannerPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
